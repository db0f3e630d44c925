package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * Checks whether a class is present on the application's runtime classpath, without initializing it.
 */
internal fun isClassResolvable(className: String): Boolean = runCatching {
    // Passing false avoids running static initializers of the probed class; any failure, not only
    // a missing class, counts as absent.
    Class.forName(className, /* initialize= */ false, CapabilitiesChecker::class.java.classLoader)
}.isSuccess

/**
 * Each call returns the capability flags it detects; an empty list means none found.
 */
interface CapabilitiesChecker {
    operator fun invoke(): List<QuickCapabilities.Android.Capability>
}
