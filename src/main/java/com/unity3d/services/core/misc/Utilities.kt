package com.unity3d.services.core.misc

import android.util.Log

object Utilities {
    /**
     * Runs a call into the app's listener; what the listener throws is logged, not passed on.
     */
    @JvmStatic
    fun wrapCustomerListener(block: () -> Unit) {
        // Throwable is caught, so even an Error thrown by the listener stops here.
        try {
            block()
        } catch (e: Throwable) {
            Log.e("UnityAds", "Listener threw an exception", e)
        }
    }
}
