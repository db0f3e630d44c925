package com.unity3d.ads.core.data.model

import android.app.Activity
import com.unity3d.ads.ShowConfiguration
import com.unity3d.ads.adplayer.AndroidFullscreenWebViewAdPlayer
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A loaded ad: its opportunity id (the load's object id), placement, content and player.
 */
class AdObject(
    val opportunityId: String,
    val placementId: String,
    val content: String,
    val adPlayer: AndroidFullscreenWebViewAdPlayer?,
) {
    /**
     * The state starts LOADED. show moves it LOADED→SHOWING and the time-to-live moves it
     * LOADED→EXPIRED, both by compareAndSet; the end of a show sets SHOWN.
     */
    val state = MutableStateFlow(AdObjectState.LOADED)

    @Volatile var showConfiguration: ShowConfiguration? = null
    @Volatile var playerServerId: String? = null
    /**
     * The reference is weak so the ad does not keep its host activity alive. The player falls back
     * to the application context once it is cleared.
     */
    @Volatile var activity: WeakReference<Activity>? = null

    /** The show's extras, committed before the show and handed to the display as its show options. */
    @Volatile var showExtras: Map<String, Any>? = null

    /** No ad in this program loads without a WebView, so this stays null. */
    val webViewLessLoadingRequiredData: Any? = null
}

enum class AdObjectState { LOADED, SHOWING, SHOWN, EXPIRED }
