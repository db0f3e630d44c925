/*
 * Reports WorkManager-related capabilities: two from class presence and one from whether the
 * package manager knows the androidx.startup provider component under the app's own package name.
 */
package com.unity3d.ads.core.domain.capability

import android.content.ComponentName
import android.content.Context
import gatewayprotocol.v1.InitializationRequestOuterClass.QuickCapabilities

internal class WorkManagerCapabilitiesChecker(
    private val context: Context,
    private val isClassPresent: (String) -> Boolean = ::isClassResolvable,
) : CapabilitiesChecker {
    override operator fun invoke(): List<QuickCapabilities.Android.Capability> {
        // Each check is independent, so the result holds zero to three capabilities in a fixed
        // order; for example, WorkManager present without its generated database class yields only
        // CAPABILITY_WORK_MANAGER.
        return buildList {
            if (isClassPresent(WORK_MANAGER)) {
                add(QuickCapabilities.Android.Capability.CAPABILITY_WORK_MANAGER)
            }
            if (isClassPresent(WORK_DATABASE_IMPL)) {
                add(QuickCapabilities.Android.Capability.CAPABILITY_WORK_MANAGER_DATABASE_IMPL)
            }
            if (isStartupProviderRegistered()) {
                add(QuickCapabilities.Android.Capability.CAPABILITY_ANDROIDX_STARTUP_PROVIDER)
            }
        }
    }

    /**
     * getProviderInfo throws when the component is not registered; runCatching turns that, or any
     * other failure, into false.
     */
    private fun isStartupProviderRegistered(): Boolean = runCatching {
        val startupComponent = ComponentName(context.packageName, STARTUP_PROVIDER_CLASS)
        context.packageManager.getProviderInfo(startupComponent, NO_MATCH_FLAGS)
    }.isSuccess

    companion object {
        // Class names probed to detect WorkManager and the androidx.startup provider.
        const val WORK_DATABASE_IMPL = "androidx.work.impl.WorkDatabase_Impl"
        const val STARTUP_PROVIDER_CLASS = "androidx.startup.InitializationProvider"
        const val WORK_MANAGER = "androidx.work.WorkManager"

        /**
         * Zero requests no optional flags from getProviderInfo.
         */
        private const val NO_MATCH_FLAGS = 0
    }
}
