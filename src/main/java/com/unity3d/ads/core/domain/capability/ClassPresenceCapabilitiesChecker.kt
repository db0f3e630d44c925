/*
 * Reports which optional libraries the app ships by probing a fixed list of class names and
 * returning the capability paired with each class that resolves. The probe function is injectable
 * and defaults to a classpath lookup that does not initialize the class, so tests can substitute a
 * fake.
 */
package com.unity3d.ads.core.domain.capability

import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

/**
 * Maps a set of well-known optional-dependency classes to their [QuickCapabilities] flags, emitting
 * a capability only for classes actually present on the app's runtime classpath.
 */
internal class ClassPresenceCapabilitiesChecker(
    private val isClassPresent: (fqcn: String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    override operator fun invoke(): List<QuickCapabilities.Android.Capability> {
        // Filtering before mapping keeps PROBES order; for example, if only the OkHttp and billing
        // client classes resolve, the result is CAPABILITY_OKHTTP3 then CAPABILITY_BILLING_CLIENT.
        // An empty list means no probed class was found.
        return PROBES
            .filter { (_, fqcn) -> isClassPresent(fqcn) }
            .map { (capability, _) -> capability }
    }

    /**
     * PROBES is shared by every instance, and each of its entries is probed again on every invoke
     * because nothing is cached here.
     */
    companion object {
        /**
         * Each capability paired with the class whose presence signals it.
         */
        val PROBES: List<Pair<QuickCapabilities.Android.Capability, String>> = listOf(
            QuickCapabilities.Android.Capability.CAPABILITY_CRONET to "org.chromium.net.CronetEngine",
            QuickCapabilities.Android.Capability.CAPABILITY_CRONET_FALLBACK_PROVIDER to "org.chromium.net.impl.JavaCronetProvider",
            QuickCapabilities.Android.Capability.CAPABILITY_OKHTTP3 to "okhttp3.OkHttpClient",
            QuickCapabilities.Android.Capability.CAPABILITY_PLAY_SERVICES_BASE to "com.google.android.gms.common.GoogleApiAvailability",
            QuickCapabilities.Android.Capability.CAPABILITY_OMID to "com.iab.omid.library.unity3d.Omid",
            QuickCapabilities.Android.Capability.CAPABILITY_INSTALL_REFERRER to "com.android.installreferrer.api.InstallReferrerClient",
            QuickCapabilities.Android.Capability.CAPABILITY_APP_SET_ID to "com.google.android.gms.appset.AppSet",
            QuickCapabilities.Android.Capability.CAPABILITY_FIREBASE_INSTALLATIONS to "com.google.firebase.installations.FirebaseInstallations",
            QuickCapabilities.Android.Capability.CAPABILITY_BILLING_CLIENT to "com.android.billingclient.api.BillingClient",
            QuickCapabilities.Android.Capability.CAPABILITY_AD_QUALITY to "com.ironsource.adqualitysdk.sdk.IronSourceAdQuality",
        )
    }
}
