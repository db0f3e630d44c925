package com.unity3d.ads.core.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.unity3d.ads.core.data.model.AdObject

/**
 * Opens the URL in an Activity for the action, with the extras; when that fails, opens the fallback URL.
 */
class AndroidHandleOpenUrl(private val context: Context) : HandleOpenUrl {
    override suspend fun invoke(
        adObject: AdObject,
        url: String,
        fallbackUrl: String,
        action: String,
        extras: Map<String, Any>?,
        fromUser: Boolean
    ) {
        // Any exception from the first start, such as no activity for the action, falls back to
        // ACTION_VIEW on fallbackUrl without extras. If that also fails, the error is swallowed.
        try {
            context.startActivity(intent(action, url).apply {
                // Every extra value is sent as its toString().
                extras?.forEach { (key, value) -> putExtra(key, value.toString()) }
            })
        } catch (e: Exception) {
            runCatching { context.startActivity(intent(Intent.ACTION_VIEW, fallbackUrl)) }
        }
    }

    /**
     * NEW_TASK is needed because the context is the application context, not an Activity.
     */
    private fun intent(action: String, url: String) =
        Intent(action, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
