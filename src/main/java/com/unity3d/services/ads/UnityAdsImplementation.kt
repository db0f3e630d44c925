/*
 * Holds the process-wide map of loaded ads and loads them. load posts the placement, object id and
 * extras to the gateway and turns the answer into an AdObject with its own player and scope. It
 * stores the ad under the object id, arms its expiry and then tells the listener. UnityAdsSDK.show
 * and FullScreenWebViewDisplay later look the ad up in the same map by that id.
 */
package com.unity3d.services.ads

import com.unity3d.ads.UnityAdsError
import com.unity3d.ads.UnityAdsLoadOptions
import com.unity3d.ads.adplayer.AndroidFullscreenWebViewAdPlayer
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.resolve
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode
import gatewayprotocol.v1.GatewayOuterClass.LoadResponse
import gatewayprotocol.v1.loadRequest
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnityAdsImplementation private constructor() {
    /** The loaded ads by opportunity id, where show and the display find them. */
    val ads = ConcurrentHashMap<String, AdObject>()

    /**
     * Asks the gateway for an ad for the placement; the listener gets the ad, or the error when there is none.
     */
    suspend fun load(placementId: String, options: UnityAdsLoadOptions, listener: InternalLoadListener) {
        val request = loadRequest {
            this.placementId = placementId
            objectId = options.objectId
            extras.putAll(options.loadConfiguration.extras)
        }
        // Only IOException is caught. That covers connection failures and, because protobuf's
        // InvalidProtocolBufferException extends it, an unreadable answer. Any other exception
        // propagates out of load.
        val response = try {
            LoadResponse.parseFrom(ServiceProvider.getRegistry().resolve<SessionRepository>().request("load", request))
        } catch (e: IOException) {
            return listener.onAdLoadFail(
                UnityAdsError(PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NETWORK.number, "The load request failed: ${e.message}")
            )
        }
        // An answer without content yields a no-fill error, and no AdObject is created or stored.
        if (response.content.isEmpty()) {
            return listener.onAdLoadFail(
                UnityAdsError(PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NO_FILL.number, "No ad for placement $placementId")
            )
        }
        val adPlayer = AndroidFullscreenWebViewAdPlayer(CoroutineScope(SupervisorJob() + Dispatchers.Default))
        val adObject = AdObject(options.objectId, placementId, response.content, adPlayer)
        // A load whose object id is already in the map replaces the earlier ad, whose expiry timer
        // still runs on its own player's scope.
        ads[adObject.opportunityId] = adObject
        // The ad expires when its time to live passes before it is shown; 0 gives it none.
        if (response.ttlMs != 0) {
            // The timer runs on the ad player's scope. With ttlMs 60000, the ad turns EXPIRED 60 s
            // after load unless a show has already moved it out of LOADED, because compareAndSet
            // only changes a LOADED ad.
            adPlayer.scope.launch {
                delay(response.ttlMs.toLong())
                adObject.state.compareAndSet(AdObjectState.LOADED, AdObjectState.EXPIRED)
            }
        }
        listener.onAdLoaded(adObject)
    }

    companion object {
        /**
         * Created eagerly when the class loads; every caller shares this one instance and its ads
         * map.
         */
        private val instance = UnityAdsImplementation()

        @JvmStatic
        fun getInstance(): UnityAdsImplementation = instance
    }
}
