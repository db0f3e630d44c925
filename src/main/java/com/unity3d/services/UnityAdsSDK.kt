/*
 * Starts the show of a loaded ad found in the shared ad map. A missing ad, or one that is no
 * longer LOADED, is reported through the listener's onError instead of being shown.
 */
package com.unity3d.services

import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.ads.UnityAdsShowOptions
import com.unity3d.ads.adplayer.AndroidShowOptions
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.services.ads.UnityAdsImplementation

class UnityAdsSDK {
    /**
     * Shows the loaded ad that the options' object id names; only a loaded ad starts showing.
     */
    fun show(placementId: String, options: UnityAdsShowOptions, listener: Listeners) {
        val adObject = UnityAdsImplementation.getInstance().ads[options.objectId]
            ?: return listener.onError(placementId, UnityAdsShowError.INTERNAL_ERROR, "No ad was loaded as ${options.objectId}")
        // compareAndSet makes the move from LOADED to SHOWING atomic, so when two shows race for
        // one ad only one passes. The other sees SHOWING and gets ALREADY_SHOWING; a SHOWN ad also
        // gets ALREADY_SHOWING, and an EXPIRED one gets EXPIRED.
        if (!adObject.state.compareAndSet(AdObjectState.LOADED, AdObjectState.SHOWING)) {
            val state = adObject.state.value
            val error = if (state == AdObjectState.EXPIRED) UnityAdsShowError.EXPIRED else UnityAdsShowError.ALREADY_SHOWING
            return listener.onError(placementId, error, "The ad is $state")
        }
        // The ad's showExtras become the display's show options.
        adObject.adPlayer?.show(adObject, AndroidShowOptions(adObject.showExtras), listener)
    }
}
