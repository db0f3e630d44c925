/*
 * Merges the capability lists of all given checkers into one Android quick-capabilities message,
 * built once and then reused.
 */
package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities
import gatewayprotocol.v1.QuickCapabilitiesKt

class AndroidGatherQuickCapabilities(
    private val checkers: List<CapabilitiesChecker>,
) : GatherQuickCapabilities {
    /**
     * Lazy, so the checkers run only on the first invoke; duplicates across checkers are dropped,
     * keeping first-seen order.
     */
    private val capabilities: QuickCapabilities.Android by lazy {
        QuickCapabilitiesKt.android {
            capabilities.addAll(
                checkers.flatMap { checker -> checker.invoke() }.distinct()
            )
        }
    }

    override fun invoke(): QuickCapabilities.Android = capabilities
}
