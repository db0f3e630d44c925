package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.unity3d.services.ads.UnityAdsImplementation

/**
 * Shows an ad's content in a WebView. The creative reports back through this Activity, added to the
 * WebView as the JavaScript interface [JAVASCRIPT_INTERFACE].
 */
class FullScreenWebViewDisplay : Activity() {
    /**
     * This is empty until onCreate reads the extra. A missing extra keeps it empty, and it then
     * matches no entry in ads, so the WebView loads empty content.
     */
    private var opportunityId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        opportunityId = intent.getStringExtra("opportunityId").orEmpty()
        // The display takes the app activity's orientation and falls back to UNSPECIFIED when the
        // extra is missing.
        requestedOrientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Page script can reach only the methods marked @JavascriptInterface, which here are click
        // and end.
        webView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE)
        val content = UnityAdsImplementation.getInstance().ads[opportunityId]?.content.orEmpty()
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
        setContentView(webView)
        // This is posted on every onCreate, including a re-attached display's. The player reports
        // onStart only once.
        post(DisplayMessage.DisplayReady(opportunityId))
    }

    override fun onStart() {
        super.onStart()
        post(DisplayMessage.VisibilityChanged(opportunityId, true))
    }

    override fun onStop() {
        super.onStop()
        post(DisplayMessage.VisibilityChanged(opportunityId, false))
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is still valid after super.onDestroy and is true when finish() was called.
        post(DisplayMessage.DisplayDestroyed(opportunityId, isFinishing))
    }

    /** The user clicked through to [url]; [fallbackUrl] opens when it can't. */
    @JavascriptInterface
    fun click(url: String, fallbackUrl: String) = post(DisplayMessage.Click(opportunityId, url, fallbackUrl))

    /** The ad ended, [completed] or skipped; the display closes. */
    @JavascriptInterface
    fun end(completed: Boolean) {
        post(DisplayMessage.AdEnded(opportunityId, completed))
        runOnUiThread { finish() }
    }

    private fun post(message: DisplayMessage) {
        AndroidFullscreenWebViewAdPlayer.displayMessages.tryEmit(message)
    }

    companion object {
        const val JAVASCRIPT_INTERFACE = "UnityAds"
    }
}
