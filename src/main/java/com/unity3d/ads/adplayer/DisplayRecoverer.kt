/*
 * Re-attaches a fullscreen ad display that was destroyed from outside the SDK. start tracks
 * visibility messages for this opportunity and records when the display was first hidden.
 * handleExternalDestroy lets only one incident run at a time, reports diagnostics and calls
 * attemptDisplayRecovery. That method checks its gates in order (webview-less ad, task removal,
 * background age, host focus, host identity), then launches the display and waits for
 * DisplayReady. launchDisplay retries with the default intent flags when a configured flag fails,
 * and stop shuts down the task-removal detection service.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Re-attaches the fullscreen Activity after it was destroyed externally.
 *
 * [start] only records whether the fullscreen Activity is hidden.
 *
 * Re-attach is attempted only from external destruction. It is gated to non-webview-less ads, requires the original
 * host activity to come to the foreground, reuses the fullscreen Activity class, and waits for a fresh
 * [DisplayMessage.DisplayReady] on [AndroidFullscreenWebViewAdPlayer.displayMessages].
 */
class DisplayRecoverer(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions,
) {

    /**
     * Set by the first handleExternalDestroy call and cleared only after a successful recovery.
     * After a failed or throwing attempt it stays set, so every later call returns true at once
     * without doing anything.
     */
    private val incidentInProgress = AtomicBoolean(false)

    /**
     * Elapsed-realtime milliseconds when the display was first hidden; 0 means it is visible or
     * was never reported hidden.
     */
    private val displayHiddenAtMs = AtomicLong(0L)

    /** Bound on how long after first-hidden the fullscreen Activity remains a recovery target. */
    private fun maxBackgroundAgeMs(): Long =
        sessionRepository.featureFlags.recoverFullscreenDisplayMaxBackgroundAgeMs
            .takeIf { it != 0 }?.toLong() ?: DEFAULT_MAX_BACKGROUND_AGE_MS

    companion object {
        // Wait budget for the host to regain focus and for the re-attached display to confirm.
        private const val RECOVERY_TIMEOUT_MS = 5_000L

        // Intent extra marking a recovery re-attach launch.
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"

        // Default background-age cap, used when the feature flag is zero.
        const val DEFAULT_MAX_BACKGROUND_AGE_MS = 30_000L

        /**
         * Used when the native configuration flag is 0, and as the retry flags when a launch with
         * a nonzero configured flag throws.
         */
        private const val DEFAULT_OVERWRITE_INTENT_FLAG =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
    }

    /**
     * The collection runs in the given scope until that scope is cancelled; calling start twice
     * adds a second collector.
     */
    fun start(scope: CoroutineScope) {
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach { changed ->
                if (changed.isVisible) {
                    displayHiddenAtMs.set(0L)
                } else {
                    // compareAndSet keeps the earliest hidden time, so repeated hidden messages do
                    // not push the age window forward.
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    fun stop() {
        AdTaskRemovalDetectionService.stop(context)
    }

    /**
     * Returns true if another incident is already in progress or recovery succeeded. Returns false
     * if the task was removed, recovery failed or a non-cancellation exception was thrown.
     */
    suspend fun handleExternalDestroy(taskRemoved: Boolean): Boolean {
        if (!incidentInProgress.compareAndSet(false, true)) {
            return true
        }

        return try {
            sendDiagnosticEvent(
                "native_show_display_external_destroy",
                adObject = adObject
            )

            // Called before the branch, so the service's task-removed state is read whether or not
            // the caller already reports task removal.
            val consumedTaskRemoved = AdTaskRemovalDetectionService.consumeTaskRemoved()
            val recovered = if (taskRemoved) {
                false
            } else {
                attemptDisplayRecovery(consumedTaskRemoved)
            }

            if (!recovered) {
                return false
            }

            incidentInProgress.set(false)
            true
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            false
        }
    }

    /**
     * Launches a fullscreen Activity and waits for confirmation.
     *
     * The display-message listener is started before launching so `DisplayReady` is not missed.
     * A launch failure cancels the display-ready wait.
     */
    private suspend fun attemptDisplayRecovery(taskRemoved: Boolean): Boolean {
        sendDiagnosticEvent(
            "native_show_display_recovery_attempt",
            adObject = adObject
        )

        if (adObject?.webViewLessLoadingRequiredData != null) {
            fail(reason = "webview_less_unsupported")
            return false
        }
        if (taskRemoved) {
            fail(reason = "task_removed")
            return false
        }

        val hiddenSince = displayHiddenAtMs.get()
        if (hiddenSince != 0L) {
            // Example: hidden at 10_000 ms and now 45_000 ms gives an age of 35_000 ms; with the
            // 30_000 ms default that exceeds the cap and recovery is refused. A zero timestamp
            // skips this check entirely.
            val ageMs = SystemClock.elapsedRealtime() - hiddenSince
            if (ageMs > maxBackgroundAgeMs()) {
                fail(reason = "background_age_exceeded")
                return false
            }
        }

        // Waits up to 5 s for the first focused activity that is still alive and is not the
        // fullscreen display itself. On timeout the block yields null and the elvis branch fails.
        val foregroundActivity = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            focusRepository.focusState
                .mapNotNull { it as? FocusState.Focused }
                .mapNotNull { it.activity?.get() }
                .filterNot { it is FullScreenWebViewDisplay }
                .first()
        } ?: run {
            fail(reason = "foreground_timeout")
            return false
        }
        val originalActivity = adObject?.activity?.get()
        // Compared by identity. If the ad recorded no activity, or its reference was cleared, any
        // foreground activity is accepted.
        if (originalActivity != null && originalActivity !== foregroundActivity) {
            fail(reason = "host_mismatch")
            return false
        }

        // A separate 5 s budget covers both launching and waiting for DisplayReady for this
        // opportunity.
        val recovered = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            coroutineScope {
                val displayListenerStarted = CompletableDeferred<Unit>()
                val displayReady = async {
                    AndroidFullscreenWebViewAdPlayer.displayMessages
                        .onStart { displayListenerStarted.complete(Unit) }
                        .filter {
                            it is DisplayMessage.DisplayReady &&
                                it.opportunityId == opportunityId
                        }
                        .first()
                }
                displayListenerStarted.await()
                if (launchDisplay(foregroundActivity).isFailure) {
                    // Without this cancel, coroutineScope would keep waiting for the async child
                    // until the outer timeout, instead of returning null at once.
                    displayReady.cancel()
                    null
                } else {
                    displayReady.await()
                }
            }
        }

        // A launch failure and a confirmation timeout both produce null, so both are reported as
        // confirm_timeout.
        return if (recovered != null) {
            sendDiagnosticEvent(
                "native_show_display_recovery_success",
                adObject = adObject
            )
            true
        } else {
            fail(reason = "confirm_timeout")
            false
        }
    }

    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            tags = mapOf("reason" to reason),
            adObject = adObject
        )
    }

    /**
     * The intent carries the opportunity id, the show options as a JSON string when present, the
     * orientation of the resumed activity and the recovery marker extra.
     */
    private fun getIntent(activity: Context, overwriteIntentFlag: Int): Intent {
        return Intent(activity, FullScreenWebViewDisplay::class.java).apply {
            putExtra("opportunityId", opportunityId)
            showOptions.unityAdsShowOptions?.let {
                putExtra("showOptions", JSONObject(it).toString())
            }
            addFlags(overwriteIntentFlag)
            putExtra(
                "orientation",
                orientationRepository.resumedActivityOrientation.value
            )

            putExtra(EXTRA_RECOVERY_REATTACH, true)
        }
    }

    private fun launchDisplay(activity: Context): Result<Unit> {
        val overwriteIntentFlag =
            sessionRepository.nativeConfiguration.overwriteIntentFlagActivity.takeIf { it != 0 }
                ?: DEFAULT_OVERWRITE_INTENT_FLAG

        val result = runCatching {
            activity.startActivity(getIntent(activity, overwriteIntentFlag))
        }

        // Example: with a nonzero configured flag that makes startActivity throw, a second launch
        // uses the default flags. When the configured flag already equals the default, the first
        // result is returned without a retry.
        if (result.isSuccess || overwriteIntentFlag == DEFAULT_OVERWRITE_INTENT_FLAG) {
            return result
        }

        return runCatching {
            activity.startActivity(getIntent(activity, DEFAULT_OVERWRITE_INTENT_FLAG))
        }
    }
}
