/*
 * Robolectric tests of display recovery against a stub gateway that serves one placement and
 * records diagnostic events. The first test shows an ad and destroys the display from outside. It
 * checks that a re-attach intent is started, that the show carries on in the new display to a
 * skipped completion, and that one attempt event and one success event are sent. The second test
 * drives handleExternalDestroy directly under four failing conditions in turn and expects a
 * failure event tagged with each reason.
 */
package com.unity3d.ads

import android.app.Activity
import com.unity3d.ads.adplayer.AdTaskRemovalDetectionService
import com.unity3d.ads.adplayer.AndroidFullscreenWebViewAdPlayer
import com.unity3d.ads.adplayer.AndroidShowOptions
import com.unity3d.ads.adplayer.DisplayMessage
import com.unity3d.ads.adplayer.DisplayRecoverer
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.resolve
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubGateway

@OptIn(UnityAdsExperimental::class)
@RunWith(RobolectricTestRunner::class)
class DisplayRecoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so this initializer re-initializes the SDK before each
     * test with fresh services and a session pointed at the stub.
     */
    private val gateway = StubGateway(mapOf("rewarded" to ("<html>creative</html>" to 60_000)))
        .also { UnityAds.initialize(app, it.url) }

    @After
    fun stopGateway() = gateway.close()

    private fun events(name: String) = gateway.diagnosticEvents.filter { it.name == name }

    @Test
    fun aDisplayDestroyedFromOutsideIsReplacedAndTheShowGoesOn() {
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val ad = load("rewarded").first!!
        val listener = RecordingShowListener()
        ad.show(host.get(), null, listener)
        // The display is built from the intent the show started, rather than being launched by the
        // framework.
        val first = Robolectric.buildActivity(FullScreenWebViewDisplay::class.java, waitFor { shadowOf(app).nextStartedActivity })
        host.pause()
        first.setup()
        assertEquals("started", listener.next())

        // Destroying the display without a finish makes it post DisplayDestroyed with isFinishing
        // false, so the player asks the recoverer to re-attach instead of failing the show.
        first.pause().stop().destroy()
        host.resume()
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        // The re-attach intent carries the recovery flag, which the player's first launch never
        // puts.
        assertTrue(intent.getBooleanExtra(DisplayRecoverer.EXTRA_RECOVERY_REATTACH, false))
        val second = Robolectric.buildActivity(FullScreenWebViewDisplay::class.java, intent).setup().get()
        // Ending the ad as not completed in the re-attached display gives SKIPPED and no reward,
        // which shows the original collector is still listening.
        creative(second).end(completed = false)
        assertEquals("completed SKIPPED", listener.next())
        // The success event is sent asynchronously, so the test waits for it; the attempt count is
        // then checked: one attempt for one destroy.
        waitFor { events("native_show_display_recovery_success").singleOrNull() }
        assertEquals(1, events("native_show_display_recovery_attempt").size)
    }

    @Test
    fun recoveryFailsWithTheReasonOfEachFailedCondition() {
        val registry = ServiceProvider.getRegistry()
        val adObject = AdObject(UUID.randomUUID().toString(), "rewarded", "", AndroidFullscreenWebViewAdPlayer(CoroutineScope(Dispatchers.Default)))
        fun recoverer() = DisplayRecoverer(
            adObject.opportunityId, adObject, registry.resolve(), registry.resolve(), registry.resolve(),
            app, registry.resolve(), AndroidShowOptions(null)
        )
        // isFinishing is false here, so each failure comes from the condition set up before the
        // call, not from a finishing display.
        fun recover(recoverer: DisplayRecoverer = recoverer()) = runBlocking { recoverer.handleExternalDestroy(false) }

        // Sets the process-wide task-removed flag through the service's own callback; the recovery
        // right after it is expected to fail.
        Robolectric.buildService(AdTaskRemovalDetectionService::class.java).create().get().onTaskRemoved(null)
        assertFalse(recover())

        // The Unconfined scope lets the recoverer take the emitted VisibilityChanged at once. The
        // clock then moves one millisecond past the default maximum background age, so the hidden
        // display is too old.
        val hidden = recoverer().apply { start(CoroutineScope(Dispatchers.Unconfined)) }
        AndroidFullscreenWebViewAdPlayer.displayMessages.tryEmit(DisplayMessage.VisibilityChanged(adObject.opportunityId, false))
        ShadowSystemClock.advanceBy(Duration.ofMillis(DisplayRecoverer.DEFAULT_MAX_BACKGROUND_AGE_MS + 1))
        assertFalse(recover(hidden))

        // The ad names one activity, while another is set up after it and becomes the resumed one,
        // so recovery faces a different host.
        adObject.activity = WeakReference(Robolectric.buildActivity(Activity::class.java).setup().get())
        val other = Robolectric.buildActivity(Activity::class.java).setup()
        assertFalse(recover())

        // With that other activity paused, no activity is focused, and recovery is expected to
        // time out waiting for the foreground.
        other.pause()
        assertFalse(recover())

        // The failure events arrive asynchronously and in no fixed order, so the test waits until
        // four distinct reasons are seen and compares them as sets.
        val reasons = setOf("task_removed", "background_age_exceeded", "host_mismatch", "foreground_timeout")
        assertEquals(reasons, waitFor {
            events("native_show_display_recovery_failure").map { it.tagsMap["reason"] }.toSet().takeIf { it.size == 4 }
        })
    }
}
