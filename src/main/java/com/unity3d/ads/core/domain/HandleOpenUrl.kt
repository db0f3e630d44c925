/*
 * Suspending contract for opening a URL for an ad with a fallback URL; defaults to a view intent,
 * no extras and not user-initiated.
 */
package com.unity3d.ads.core.domain

import android.content.Intent
import com.unity3d.ads.core.data.model.AdObject

/**
 * Interface for handling opening URLs from ads.
 */
interface HandleOpenUrl {
    suspend operator fun invoke(
        adObject: AdObject,
        url: String,
        fallbackUrl: String,
        action: String = Intent.ACTION_VIEW,
        extras: Map<String, Any>? = null,
        fromUser: Boolean = false
    )
}
