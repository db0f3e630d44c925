/*
 * Checks, under Robolectric, that initializing the SDK against a local StubGateway sends the
 * detected quick capabilities and keeps the gateway's native configuration and feature flags in
 * the SessionRepository resolved from ServiceProvider's registry. It also checks the capability
 * checkers on their own and when gathered: each present capability is reported once, in the order
 * it is first seen, and a second gather reuses the first result instead of rerunning the checkers.
 */
package com.unity3d.ads

import android.content.pm.ProviderInfo
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.capability.AndroidGatherQuickCapabilities
import com.unity3d.ads.core.domain.capability.CapabilitiesChecker
import com.unity3d.ads.core.domain.capability.ClassPresenceCapabilitiesChecker
import com.unity3d.ads.core.domain.capability.WorkManagerCapabilitiesChecker
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.resolve
import gatewayprotocol.v1.GatewayOuterClass.InitializationResponse
import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities.Android.Capability
import gatewayprotocol.v1.featureFlags
import gatewayprotocol.v1.initializationResponse
import gatewayprotocol.v1.nativeConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubGateway

/**
 * The runner supplies an application and a shadowed package manager, so no device is needed.
 */
@RunWith(RobolectricTestRunner::class)
class InitializationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun initializeSendsCapabilitiesAndKeepsTheSessionConfiguration() {
        // A provider under this package whose name is the startup provider class is what
        // WorkManagerCapabilitiesChecker looks for, and the assertion below expects the request to
        // carry exactly that one capability.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            packageName = app.packageName
            name = WorkManagerCapabilitiesChecker.STARTUP_PROVIDER_CLASS
            authority = "${app.packageName}.androidx-startup"
        })
        // These are the gateway's answer to initialize; the values differ from the defaults, so
        // seeing them in the session shows that they came from this response.
        val configuration: InitializationResponse = initializationResponse {
            nativeConfiguration = nativeConfiguration { overwriteIntentFlagActivity = 0x10000000 }
            featureFlags = featureFlags { recoverFullscreenDisplayMaxBackgroundAgeMs = 12_000 }
        }
        // use stops the server when the block ends, even when an assertion fails.
        StubGateway(emptyMap(), configuration).use { gateway ->
            UnityAds.initialize(app, gateway.url)
            val session = ServiceProvider.getRegistry().resolve<SessionRepository>()
            // initialize returns before the response is applied, so this polls for up to ten
            // seconds until the flag arrives; the native configuration is then read without a wait
            // of its own.
            waitFor { session.featureFlags.takeIf { it.recoverFullscreenDisplayMaxBackgroundAgeMs == 12_000 } }
            assertEquals(0x10000000, session.nativeConfiguration.overwriteIntentFlagActivity)
            // single() fails if the gateway received no initialize request or more than one.
            assertEquals(
                listOf(Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER),
                gateway.initializationRequests.single().quickCapabilities.android.capabilitiesList
            )
        }
    }

    @Test
    fun checkersReportOnlyWhatIsPresentOnceInFirstSeenOrder() {
        // The bound contains of the set is the class-presence predicate, so only these two names
        // count as present.
        val present = setOf("okhttp3.OkHttpClient", WorkManagerCapabilitiesChecker.WORK_MANAGER)::contains
        // OKHTTP3 is the only capability expected here, although the work manager name is also
        // present.
        assertEquals(listOf(Capability.CAPABILITY_OKHTTP3), ClassPresenceCapabilitiesChecker(present)())
        // The startup provider is not registered in this app's package.
        assertEquals(listOf(Capability.CAPABILITY_WORK_MANAGER), WorkManagerCapabilitiesChecker(app, present)())

        // runs counts how often the repeating checker is invoked.
        var runs = 0
        // This repeats WORK_MANAGER, which the third checker also reports, to exercise the
        // dropping of duplicates.
        val repeating = object : CapabilitiesChecker {
            override fun invoke() = listOf(Capability.CAPABILITY_WORK_MANAGER, Capability.CAPABILITY_OMID).also { runs++ }
        }
        val gather = AndroidGatherQuickCapabilities(
            listOf(ClassPresenceCapabilitiesChecker(present), repeating, WorkManagerCapabilitiesChecker(app, present))
        )
        // The first checker gives OKHTTP3 and the repeating one gives WORK_MANAGER and OMID, while
        // the third checker's WORK_MANAGER is dropped as already seen, which leaves this order.
        val expected = listOf(Capability.CAPABILITY_OKHTTP3, Capability.CAPABILITY_WORK_MANAGER, Capability.CAPABILITY_OMID)
        assertEquals(expected, gather().capabilitiesList)
        assertEquals(expected, gather().capabilitiesList)
        // The repeating checker ran once across both gathers, so the second gather reused the
        // first result.
        assertEquals(1, runs)
    }
}
