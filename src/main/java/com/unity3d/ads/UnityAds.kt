/*
 * Brings the SDK up and maps gateway error codes to show messages. initialize first puts the
 * shared services into the process-wide registry, where the ad player and the load path later
 * resolve them by class. It then hooks activity lifecycle callbacks that keep the current
 * activity, its requested orientation and the focus state current. Last, on a background
 * coroutine, it gathers capabilities and sends the initialization request, storing the answered
 * configuration in the SessionRepository. The registry is filled before that request starts, so
 * resolve works as soon as initialize returns, while the session configuration keeps its defaults
 * until the answer arrives.
 */
package com.unity3d.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.AndroidHandleOpenUrl
import com.unity3d.ads.core.domain.HandleOpenUrl
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.domain.capability.AndroidGatherQuickCapabilities
import com.unity3d.ads.core.domain.capability.ClassPresenceCapabilitiesChecker
import com.unity3d.ads.core.domain.capability.WorkManagerCapabilitiesChecker
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode
import gatewayprotocol.v1.GatewayOuterClass.InitializationResponse
import gatewayprotocol.v1.initializationRequest
import gatewayprotocol.v1.quickCapabilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object UnityAds {
    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    enum class UnityAdsShowError { INTERNAL_ERROR, TIMEOUT, EXPIRED, ALREADY_SHOWING }

    /**
     * Starts the SDK: fills the service registry, follows the app's activities, and sends the
     * initialization request to the gateway at [gatewayUrl], keeping the session configuration it answers.
     */
    @JvmStatic
    fun initialize(context: Context, gatewayUrl: String) {
        // The cast throws ClassCastException when the application context is not an Application;
        // registering lifecycle callbacks below needs the Application.
        val application = context.applicationContext as Application
        val sessionRepository = SessionRepository(gatewayUrl)
        val currentActivityDataSource = CurrentActivityDataSource()
        val focusRepository = FocusRepository()
        val orientationRepository = OrientationRepository()
        // This scope runs diagnostics and the initialization request; the load and show scopes
        // registered below are separate. Each has a SupervisorJob, so one failed child does not
        // cancel its siblings.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Each entry replaces any service already under the same key, so calling initialize again
        // swaps in new instances. Only the two scopes carry names; the rest are keyed by class
        // alone, which is the key resolve<T>() looks up.
        mapOf(
            ServiceKey("load_scope", CoroutineScope::class) to CoroutineScope(SupervisorJob() + Dispatchers.IO),
            ServiceKey("show_scope", CoroutineScope::class) to CoroutineScope(SupervisorJob() + Dispatchers.IO),
            ServiceKey(instanceClass = Context::class) to application,
            ServiceKey(instanceClass = SessionRepository::class) to sessionRepository,
            ServiceKey(instanceClass = CurrentActivityDataSource::class) to currentActivityDataSource,
            ServiceKey(instanceClass = FocusRepository::class) to focusRepository,
            ServiceKey(instanceClass = OrientationRepository::class) to orientationRepository,
            ServiceKey(instanceClass = SafeCallbackInvoke::class) to SafeCallbackInvoke(),
            ServiceKey(instanceClass = SendDiagnosticEvent::class) to SendDiagnosticEvent(sessionRepository, scope),
            ServiceKey(instanceClass = HandleOpenUrl::class) to AndroidHandleOpenUrl(application),
        ).forEach(ServiceProvider.getRegistry()::updateService)

        // Only resume and pause do work. Resume records the activity, its requested orientation
        // (later handed to the display) and a Focused state holding a weak reference. Pause sets
        // Unfocused, so nothing is focused between a pause and the next resume.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivityDataSource.currentActivity = activity
                orientationRepository.resumedActivityOrientation.value = activity.requestedOrientation
                focusRepository.focusState.value = FocusState.Focused(WeakReference(activity))
            }

            override fun onActivityPaused(activity: Activity) {
                focusRepository.focusState.value = FocusState.Unfocused
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // Any Exception here, whether network or parse, is only logged; nativeConfiguration and
        // featureFlags then keep their default instances.
        scope.launch {
            try {
                val capabilities = AndroidGatherQuickCapabilities(
                    listOf(ClassPresenceCapabilitiesChecker(), WorkManagerCapabilitiesChecker(application))
                )()
                val request = initializationRequest { quickCapabilities = quickCapabilities { android = capabilities } }
                // The request is posted to the gateway's initialize path, and parseFrom reads the
                // raw answer bytes as an InitializationResponse.
                val response = InitializationResponse.parseFrom(sessionRepository.request("initialize", request))
                sessionRepository.nativeConfiguration = response.nativeConfiguration
                sessionRepository.featureFlags = response.featureFlags
            } catch (e: Exception) {
                Log.w("UnityAds", "Initialization request failed", e)
            }
        }
    }
}

/**
 * Three known show error codes get their own messages; every other code, including one this build
 * does not know, gets the internal error message.
 */
internal fun PublicErrorCode.getShowErrorMsg(): String = when (this) {
    PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT -> "The ad did not show in time"
    PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED -> "The ad has expired"
    PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN -> "The ad is showing or was already shown"
    else -> "The ad could not be shown because of an internal error"
}
