/*
 * Test helpers that turn asynchronous SDK results into blocking calls, each bounded to about ten
 * seconds: polling for a value, loading an ad, queueing show events as words, and reaching a
 * display's JavaScript interface.
 */
package com.unity3d.ads

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** Polls until [value] gives non-null, for up to ten seconds. */
fun <T : Any> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // The value is checked before the deadline, so a result that arrives at the last poll is
        // still returned.
        value()?.let { return it }
        // check throws IllegalStateException once the deadline passes with only nulls seen.
        check(System.currentTimeMillis() < end) { "Timed out" }
        // The calling thread sleeps 20 ms between polls, while the awaited work runs on other
        // threads.
        Thread.sleep(20)
    }
}

@OptIn(UnityAdsExperimental::class)
fun load(placementId: String): Pair<RewardedOffersAd?, UnityAdsError?> {
    // The callback may run on another thread; the future hands its result back to the caller.
    val result = CompletableFuture<Pair<RewardedOffersAd?, UnityAdsError?>>()
    RewardedOffersAd.load(LoadConfiguration(placementId, mapOf("level" to "3"))) { ad, error ->
        result.complete(ad to error)
    }
    // If the callback never runs, get throws TimeoutException after ten seconds.
    return result.get(10, TimeUnit.SECONDS)
}

/** Records a show's events as words. */
@OptIn(UnityAdsExperimental::class)
class RecordingShowListener : RewardedOffersShowListener {
    /**
     * The unbounded thread-safe queue accepts events from any thread, and next returns them in
     * arrival order, or null after ten seconds without one.
     */
    val events = java.util.concurrent.LinkedBlockingQueue<String>()
    fun next(): String? = events.poll(10, TimeUnit.SECONDS)
    override fun onStarted(ad: RewardedOffersAd) { events += "started" }
    override fun onClicked(ad: RewardedOffersAd) { events += "clicked" }
    /**
     * The finish state appears as its enum name, so a completed show gives "completed COMPLETED".
     */
    override fun onCompleted(ad: RewardedOffersAd, state: ShowFinishState) { events += "completed $state" }
    override fun onFailed(ad: RewardedOffersAd, error: UnityAdsError) { events += "failed ${error.code}" }
}

/** The creative's side of a display: the JavaScript interface that the display added to its WebView. */
fun creative(display: Activity) = shadowOf(
    display.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
).getJavascriptInterface(FullScreenWebViewDisplay.JAVASCRIPT_INTERFACE) as FullScreenWebViewDisplay
