package com.unity3d.ads.core.domain

import com.unity3d.services.core.misc.Utilities

/**
 * Calls an app's listener so that what it throws does not reach the SDK.
 */
class SafeCallbackInvoke {
    /**
     * What block throws is logged and dropped, so the caller goes on as if the call had returned.
     */
    operator fun invoke(block: () -> Unit) = Utilities.wrapCustomerListener(block)
}
