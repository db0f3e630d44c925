/*
 * Drives one fullscreen show per call. It resolves its services, starts a DisplayRecoverer and the
 * task-removal service, and subscribes to the shared display message flow. Only then does it
 * launch FullScreenWebViewDisplay, passing the opportunity id, orientation and show options as
 * extras. The collector ignores messages for other opportunities, maps readiness, clicks and the
 * ad's end to the Listeners, and stops at the first message that ends the show. After that, the ad
 * is marked SHOWN and the recoverer is stopped.
 */
package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.unity3d.ads.UnityAds
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.domain.HandleOpenUrl
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.resolve
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Plays an ad in [FullScreenWebViewDisplay] and turns what the display reports into the show's events.
 */
class AndroidFullscreenWebViewAdPlayer(val scope: CoroutineScope) {
    /**
     * The flow has no replay, so a message emitted while no show is collecting is lost. While
     * collectors exist, tryEmit returns false once 64 messages wait on a slow one.
     */
    companion object {
        /** What every display reports, each message with its opportunity id. */
        val displayMessages = MutableSharedFlow<DisplayMessage>(extraBufferCapacity = 64)
    }

    fun show(adObject: AdObject, showOptions: AndroidShowOptions, listener: Listeners) {
        val registry = ServiceProvider.getRegistry()
        val context = registry.resolve<Context>()
        val orientationRepository = registry.resolve<OrientationRepository>()
        val handleOpenUrl = registry.resolve<HandleOpenUrl>()
        val opportunityId = adObject.opportunityId
        val placementId = adObject.placementId
        val displayRecoverer = DisplayRecoverer(
            opportunityId, adObject, registry.resolve(), registry.resolve(), registry.resolve(),
            context, orientationRepository, showOptions
        )
        // Recovery watching and task-removal detection begin before the display activity is
        // launched, so its first destroy is already covered.
        displayRecoverer.start(scope)
        AdTaskRemovalDetectionService.start(context)

        // A re-attached display posts DisplayReady again from its onCreate; this flag keeps
        // onStart to the first one.
        var started = false
        // Undispatched, so the collector is subscribed before the display starts; it ends with the show.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // first returns when the predicate is true, which happens on AdEnded or on a
            // DisplayDestroyed that was not recovered. Every other message yields false and keeps
            // the collection running.
            displayMessages.first { message ->
                message.opportunityId == opportunityId && when (message) {
                    is DisplayMessage.DisplayReady -> {
                        if (!started) listener.onStart(placementId)
                        started = true
                        false
                    }
                    is DisplayMessage.Click -> {
                        handleOpenUrl(adObject, message.url, message.fallbackUrl, fromUser = true)
                        listener.onClick(placementId)
                        listener.onLeftApplication(placementId)
                        false
                    }
                    is DisplayMessage.AdEnded -> {
                        // onRewarded comes before onComplete and only for a completed ad. For
                        // example, end(true) gives onRewarded then onComplete COMPLETED, while
                        // end(false) gives only onComplete SKIPPED.
                        if (message.completed) listener.onRewarded(placementId)
                        listener.onComplete(
                            placementId,
                            if (message.completed) UnityAds.UnityAdsShowCompletionState.COMPLETED
                            else UnityAds.UnityAdsShowCompletionState.SKIPPED
                        )
                        true
                    }
                    // Destroyed before the ad ended it: the show goes on only in a re-attached display.
                    // One that was finishing (its task removed, or closed) counts as task removed.
                    is DisplayMessage.DisplayDestroyed ->
                        !displayRecoverer.handleExternalDestroy(message.isFinishing) && fail(listener, placementId)
                    is DisplayMessage.VisibilityChanged -> false
                }
            }
            // Reached after an end and after an unrecovered destroy alike, so both leave the ad
            // SHOWN.
            adObject.state.value = AdObjectState.SHOWN
            displayRecoverer.stop()
        }

        // The display starts from the ad's own activity when one is set and still alive, else from
        // the application context. Starting from that context needs FLAG_ACTIVITY_NEW_TASK, added
        // below.
        val host = adObject.activity?.get() ?: context
        val intent = Intent(host, FullScreenWebViewDisplay::class.java)
            .putExtra("opportunityId", opportunityId)
            .putExtra("orientation", orientationRepository.resumedActivityOrientation.value)
        // Show options travel as a JSON string extra, and none is put when they are null.
        showOptions.unityAdsShowOptions?.let { intent.putExtra("showOptions", JSONObject(it).toString()) }
        if (host !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        host.startActivity(intent)
    }

    /**
     * Always returns true, so an unrecovered destroy reports INTERNAL_ERROR and ends the
     * collection in one expression.
     */
    private fun fail(listener: Listeners, placementId: String): Boolean {
        listener.onError(placementId, UnityAds.UnityAdsShowError.INTERNAL_ERROR, "The ad display was closed")
        return true
    }
}
