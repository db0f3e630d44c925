/*
 * Wraps a loaded rewarded-offers ad object for the public API. The companion's load runs on a
 * registry-resolved load scope and builds load options with a fresh random object id. On success
 * it hands the listener a new wrapper; on failure it hands over a null ad and an error. Each
 * wrapper watches its ad object's state flow on the ad player's scope to report expiry. show runs
 * on a separate show scope, stores the configuration, extras and activity on the ad object, then
 * asks the SDK to show the placement and maps its callbacks onto the public show listener.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.LoadAdType
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.extensions.toUUID
import com.unity3d.services.UnityAdsSDK
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.misc.Utilities
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

@UnityAdsExperimental
public class RewardedOffersAd internal constructor(
    private val adObject: AdObject,
    private val safeCallbackInvoke: SafeCallbackInvoke
) {
    /**
     * This is read only when expiry is observed, so a listener assigned after construction still
     * fires if it is set before the ad expires.
     */
    public var onAdExpired: AdExpiredListener<RewardedOffersAd>? = null

    init {
        // Notify the expiry listener once, the first time the ad object reaches the expired state
        adObject.adPlayer?.scope?.launch {
            adObject.state.filter { state ->
                state == AdObjectState.EXPIRED
            }.take(1).collect {
                // The listener is read inside the invoker at that moment, so a null listener
                // simply results in no call.
                safeCallbackInvoke {
                    onAdExpired?.onAdExpired(this@RewardedOffersAd)
                }
            }
        }
    }

    public fun show(
        context: Context,
        configuration: ShowConfiguration? = null,
        listener: RewardedOffersShowListener? = null
    ) {
        // This scope is resolved from the registry on every call, and the cast throws if the
        // registered service is not a CoroutineScope.
        val showCoroutineScope =
            ServiceProvider.getRegistry().resolveService(ServiceKey("show_scope", CoroutineScope::class)) as CoroutineScope
        showCoroutineScope.launch {
            // A null configuration still yields an internal configuration, with a null reward
            // string and an empty extras map.
            val showConfigurationInternal =
                ShowConfigurationInternal(
                    configuration?.customRewardString,
                    configuration?.extras ?: emptyMap()
                )

            val showAdOptions = UnityAdsShowOptions().apply {
                // The ad's opportunity id is passed through toUUID and written as a string, tying
                // this show request to the loaded object.
                objectId = adObject.opportunityId.toUUID().toString()
                this.showConfiguration = showConfigurationInternal
            }

            // Pass the customRewardString to the adObject
            adObject.showConfiguration = configuration
            // A null configuration sets both fields to null, which overwrites anything left by an
            // earlier show of the same object.
            adObject.playerServerId = configuration?.customRewardString

            val currentActivityDataSource =
                ServiceProvider.getRegistry().resolveService(
                    ServiceKey(instanceClass = CurrentActivityDataSource::class)
                ) as CurrentActivityDataSource
            val sendDiagnosticEvent =
                ServiceProvider.getRegistry().resolveService(
                    ServiceKey(instanceClass = SendDiagnosticEvent::class)
                ) as SendDiagnosticEvent
            val sessionRepository =
                ServiceProvider.getRegistry().resolveService(
                    ServiceKey(instanceClass = SessionRepository::class)
                ) as SessionRepository

            // The current activity is read once, so commitExtras and the activity resolver both
            // see the same snapshot.
            val currentActivity = currentActivityDataSource.currentActivity

            commitExtras(context, currentActivity, configuration)
            // The activity is held weakly so the ad object does not keep it alive. When neither
            // the context nor the current activity is an Activity, the field becomes null.
            adObject.activity = resolveEffectiveActivity(context, currentActivity, adObject,
                sendDiagnosticEvent, sessionRepository)?.let {
                WeakReference(it)
            }

            UnityAdsSDK().show(
                placementId = adObject.placementId,
                options = showAdOptions,
                listener = object : Listeners {
                    override fun onStart(placementId: String) {
                        listener?.onStarted(this@RewardedOffersAd)
                    }

                    override fun onClick(placementId: String) {
                        listener?.onClicked(this@RewardedOffersAd)
                    }

                    override fun onComplete(
                        placementId: String,
                        state: UnityAds.UnityAdsShowCompletionState
                    ) {
                        // This when has no else branch, so any new completion state needs a
                        // mapping here for the code to compile.
                        val showFinishState = when(state) {
                            UnityAds.UnityAdsShowCompletionState.COMPLETED -> ShowFinishState.COMPLETED
                            UnityAds.UnityAdsShowCompletionState.SKIPPED -> ShowFinishState.SKIPPED
                        }
                        listener?.onCompleted(this@RewardedOffersAd, showFinishState)
                    }

                    override fun onError(
                        placementId: String,
                        error: UnityAds.UnityAdsShowError,
                        message: String
                    ) {
                        // Only TIMEOUT, EXPIRED and ALREADY_SHOWING keep specific codes. Every
                        // other show error reaches the listener as the internal show error code.
                        val showErrorCode = when(error) {
                            UnityAds.UnityAdsShowError.TIMEOUT -> PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT
                            UnityAds.UnityAdsShowError.EXPIRED -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED
                            UnityAds.UnityAdsShowError.ALREADY_SHOWING -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN
                            else -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL
                        }
                        // The message is derived from the mapped code; the message argument
                        // received here is not forwarded.
                        val showErrorMsg = showErrorCode.getShowErrorMsg()

                        listener?.onFailed(this@RewardedOffersAd,
                            UnityAdsError(showErrorCode.number, showErrorMsg))
                    }

                    // Reward and leave-application events are not forwarded to the show listener.
                    override fun onRewarded(placementId: String) {}
                    override fun onLeftApplication(placementId: String) {}
                }
            )
        }
    }

    /** Commits the show's extras to the ad object, which hands them to the display as its show options. */
    private fun commitExtras(context: Context, currentActivity: Activity?, configuration: ShowConfiguration?) {
        adObject.showExtras = configuration?.extras
    }

    /** The activity to show from: the given context when it is one, else the resumed activity. */
    private fun resolveEffectiveActivity(
        context: Context,
        currentActivity: Activity?,
        adObject: AdObject,
        sendDiagnosticEvent: SendDiagnosticEvent,
        sessionRepository: SessionRepository
    ): Activity? = context as? Activity ?: currentActivity

    public companion object {
        @JvmStatic
        public fun load(
            configuration: LoadConfiguration,
            listener: LoadListener<RewardedOffersAd>
        ) {
            // Loading uses its own registry-resolved scope, separate from the one show uses.
            val loadCoroutineScope =
                ServiceProvider.getRegistry().resolveService(ServiceKey("load_scope", CoroutineScope::class)) as CoroutineScope
            loadCoroutineScope.launch {
                // The catch covers exceptions thrown while building the options and calling load.
                // Failures reported later through onAdLoadFail reach the listener by that route
                // instead.
                try {
                    // The arguments are positional: the placement id, three nulls, a copy of the
                    // caller's extras, and the REWARDED_OFFERS load type.
                    val loadConfigurationInternal = LoadConfigurationInternal(
                        configuration.placementId,
                        null,
                        null,
                        null,
                        configuration.extras.toMap(),
                        LoadAdType.REWARDED_OFFERS
                    )
                    // Each load gets a new random id, so two loads of the same placement carry
                    // different object ids.
                    val uuid = UUID.randomUUID()
                    val loadAdOptions = UnityAdsLoadOptions().apply {
                        objectId = uuid.toString()
                        loadConfiguration = loadConfigurationInternal
                    }
                    val unityAdsLoadListener = object : InternalLoadListener {
                        override fun onAdLoaded(adObject: AdObject) {
                            // The invoker is resolved when the load succeeds, and every wrapper
                            // receives it for its expiry callback.
                            val safeCallbackInvoke =
                                ServiceProvider.getRegistry().resolveService(
                                    ServiceKey(instanceClass = SafeCallbackInvoke::class)
                                ) as SafeCallbackInvoke
                            listener.onAdLoaded(
                                RewardedOffersAd(
                                    adObject,
                                    safeCallbackInvoke
                                ), null
                            )
                        }

                        override fun onAdLoadFail(error: UnityAdsError) {
                            // Failure uses the same callback as success, with a null ad and the
                            // error.
                            listener.onAdLoaded(null, error)
                        }
                    }


                    UnityAdsImplementation.getInstance().load(configuration.placementId,
                        loadAdOptions,
                        unityAdsLoadListener)
                } catch (e: Throwable) {
                    // The caller's listener runs inside this wrapper. The error carries the
                    // INIT_UNKNOWN code, and if the exception has no message, the text ends in
                    // "null".
                    Utilities.wrapCustomerListener {
                        listener.onAdLoaded(null, UnityAdsError(
                            PublicErrorCode.PUBLIC_ERROR_CODE_INIT_UNKNOWN.number,
                            "Unity Ads SDK load failed due to unexpected error: ${e.message}"))
                    }
                }
            }
        }
    }
}
