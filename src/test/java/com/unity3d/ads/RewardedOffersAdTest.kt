/*
 * Drives RewardedOffersAd end to end against a StubGateway that serves "rewarded" with a
 * one-minute time to live and "brief" with 500 ms, while any other placement gets no ad. The tests
 * cover load results and no-fill errors, expiry, a full show through FullScreenWebViewDisplay and
 * the creative's JavaScript interface, a second show of the same ad, and HandleOpenUrl's fallback.
 * Each test instance starts its own gateway and initializes UnityAds against it, then closes the
 * gateway afterwards.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import com.unity3d.ads.core.domain.HandleOpenUrl
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.di.resolve
import gatewayprotocol.v1.ErrorOuterClass.PublicErrorCode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubGateway

/**
 * The opt-in is needed because the rewarded offers API is marked UnityAdsExperimental.
 */
@OptIn(UnityAdsExperimental::class)
@RunWith(RobolectricTestRunner::class)
class RewardedOffersAdTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * As a field initializer, this runs for each test method, since JUnit creates a new instance
     * for every test. Each value pairs the ad content with its time to live in milliseconds.
     */
    private val gateway = StubGateway(
        mapOf("rewarded" to ("<html>creative</html>" to 60_000), "brief" to ("<html>brief</html>" to 500))
    ).also { UnityAds.initialize(app, it.url) }

    @After
    fun stopGateway() = gateway.close()

    @Test
    fun loadGivesAnAdWithItsOwnIdOrTheErrorWhenThereIsNone() {
        // The ads map sits on a process-wide singleton that can still hold ads from earlier tests,
        // so only the growth is checked.
        val loaded = UnityAdsImplementation.getInstance().ads.size
        // The && means the second load runs only if the first one gave an ad; two new entries show
        // that each ad gets its own id.
        assertTrue(load("rewarded").first != null && load("rewarded").first != null)
        assertEquals(loaded + 2, UnityAdsImplementation.getInstance().ads.size)

        // The gateway answers an unknown placement without content, which surfaces as a no-fill
        // error and no ad.
        val (ad, error) = load("unknown")
        assertNull(ad)
        assertEquals(PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NO_FILL.number, error?.code)
    }

    @Test
    fun anAdExpiresOnceWhenItsTimeToLivePassesAndThenFailsToShow() {
        // "brief" has a 500 ms time to live, so expiry comes well inside waitFor's ten seconds.
        val ad = load("brief").first!!
        val expiries = AtomicInteger()
        ad.onAdExpired = AdExpiredListener { expiries.incrementAndGet() }
        waitFor { expiries.get().takeIf { it > 0 } }

        val listener = RecordingShowListener()
        ad.show(app, null, listener)
        // A show with no configuration on an expired ad fails at once with the expired code.
        assertEquals("failed ${PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED.number}", listener.next())
        // Still one, so the failed show did not fire the expiry listener again.
        assertEquals(1, expiries.get())
    }

    @Test
    fun showPlaysTheCreativeAndAnAdShowsOnlyOnce() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = load("rewarded").first!!
        val listener = RecordingShowListener()
        // The "level" option travels to the display as JSON in the intent's showOptions extra.
        ad.show(host, ShowConfiguration("reward", mapOf("level" to 3)), listener)

        // Robolectric only records the started intent, so the display activity is built from it by
        // hand below.
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        assertEquals(3, JSONObject(intent.getStringExtra("showOptions")!!).getInt("level"))
        val display = Robolectric.buildActivity(FullScreenWebViewDisplay::class.java, intent).setup().get()
        // The first event reported is started, after the display exists.
        assertEquals("started", listener.next())

        // With activity checks off, the offer URL's intent counts as started, so the fallback is
        // not used.
        creative(display).click("https://example.com/offer", "https://example.com/store")
        assertEquals("clicked", listener.next())
        assertEquals("https://example.com/offer", shadowOf(app).nextStartedActivity.dataString)
        // A completed end is reported as COMPLETED, and the display finishes itself.
        creative(display).end(completed = true)
        assertEquals("completed COMPLETED", listener.next())
        assertTrue(display.isFinishing)

        // An ad shows only once; a second show fails with the already-shown code.
        ad.show(host, null, listener)
        assertEquals("failed ${PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN.number}", listener.next())
    }

    @Test
    fun openUrlOpensTheFallbackWhenNoActivityTakesTheUrl() {
        val fallback = "https://example.com/store"
        // With checks on, starting an intent that no registered activity resolves fails, as the
        // unknown scheme will.
        shadowOf(app).checkActivities(true)
        // Only a view intent for the fallback URL resolves to an activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(fallback)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        load("rewarded")
        // This takes whichever ad object comes first, which needs the load above to have added at
        // least one.
        val adObject = UnityAdsImplementation.getInstance().ads.values.first()
        // HandleOpenUrl is invoked as a suspend function, so runBlocking waits for it to finish.
        runBlocking { ServiceProvider.getRegistry().resolve<HandleOpenUrl>()(adObject, "unknown://offer", fallback) }
        assertEquals(fallback, shadowOf(app).nextStartedActivity.dataString)
    }
}
