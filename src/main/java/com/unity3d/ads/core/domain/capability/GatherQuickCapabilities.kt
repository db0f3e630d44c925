package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * Gives the capability flags that the initialization request carries.
 */
interface GatherQuickCapabilities {
    /**
     * Called once per initialize, on the IO scope, before the initialization request is built.
     */
    operator fun invoke(): QuickCapabilities.Android
}
