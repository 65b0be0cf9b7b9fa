/*
 * Robolectric tests of AdManager and CountdownTimer that check the order of ad events. The
 * recorder appends one string per AdListener callback to events, and each test compares that list
 * after idling the main looper, since callbacks arrive as posted messages. startedScreen picks up
 * the activity an ad's show started, checks its class and drives it through setup so its shown
 * event is delivered.
 */
package com.ads

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.adsdk.core.ad.AdListener
import com.adsdk.core.ad.model.AdObject
import com.duapps.ad.InterstitialAdActivity
import com.facebook.ads.internal.w.b.CountdownTimer
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.sdk.controller.InterstitialActivity
import com.toolkit.core.ads.BatiStateWatcher
import com.toolkit.core.ads.loader.BatiLoader
import com.torreza.ads.AdManager
import com.torreza.ads.config.AdConfig
import com.torreza.ads.config.AdUnits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * A fresh list for each test, since JUnit creates a new instance per test method.
     */
    private val events = mutableListOf<String>()

    private val recorder = object : AdListener {
        override fun onAdLoaded(obj: AdObject) { events += "loaded ${obj.unitId}" }
        override fun onAdFailed(err: String) { events += "failed" }
        override fun onAdShown(obj: AdObject) { events += "shown" }
        override fun onAdClicked(obj: AdObject) { events += "clicked" }
        override fun onAdClosed(obj: AdObject) { events += "closed" }
    }

    /** Starts the ad screen the last call asked for and returns its controller. */
    private fun <T : Activity> startedScreen(type: Class<T>) =
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.let { intent: Intent ->
            assertEquals(type.name, intent.component!!.className)
            // setup brings the screen to resumed and visible; idling afterwards delivers what it
            // posted on showing.
            Robolectric.buildActivity(type, intent).setup().also { ShadowLooper.idleMainLooper() }
        }

    // The switch placement's DU unit loads, shows in the DU screen and reports shown, then closed.
    @Test
    fun duInterstitialLoadsShowsAndDismisses() {
        val holder = AdManager.loadInterstitial("flashlight_switch", AdUnits.flashlightSwitch(), recorder)
        assertTrue(events.isEmpty()) // events are posted, never heard inside load()
        ShadowLooper.idleMainLooper()
        // The loaded entry carries the AdObject's unit id, here 1001.
        assertEquals(listOf("loaded 1001"), events)

        // An interstitial hands back no view; show starts its screen instead.
        assertNull(holder.show())
        ShadowLooper.idleMainLooper()
        val screen = startedScreen(InterstitialAdActivity::class.java)
        assertEquals(listOf("loaded 1001", "shown"), events)
        // Tearing the screen down is what produces closed.
        screen.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded 1001", "shown", "closed"), events)

        // A destroyed holder drops its pending load; a unit id that is not a number fails before the SDK.
        events.clear()
        // Destroyed before any idling, so this holder's loaded message must never reach the
        // recorder.
        AdManager.loadInterstitial("flashlight_switch", "1001", recorder).destroy()
        val failures = mutableListOf<String>()
        AdManager.loadAd("du", AdConfig("abc", AdUnits.DU_INTERSTITIAL), object : BatiStateWatcher {
            override fun onAdPrepared(obj: BatiLoader) { failures += "prepared" }
            override fun onAdFailed(err: String) { failures += err }
        })
        ShadowLooper.idleMainLooper()
        assertTrue(events.isEmpty())
        // The watcher never hears prepared, only the failure text.
        assertEquals(listOf("id is number: abc"), failures)
    }

    // The banner fills with a view that reports one impression and its clicks; the
    // IronSource interstitial shows in the SDK screen from the resumed activity.
    @Test
    fun ironSourceBannerAndInterstitial() {
        // A resumed host activity exists before loading, so the banner view can be attached to it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = AdManager.loadBanner("main_banner", AdUnits.mainBanner(), recorder)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded main_banner"), events)
        val view = banner.show() as IronSourceBannerLayout
        assertEquals("Ad", (view.getChildAt(0) as TextView).text)
        host.setContentView(view)
        AdManager.registerAdView(view)
        // Registering the same view twice still yields a single shown event.
        AdManager.registerAdView(view)
        view.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded main_banner", "shown", "clicked"), events)
        banner.destroy()
        assertNull(banner.getAdView())
        // destroy also detaches the banner view from the host's content.
        assertNull(view.parent as ViewGroup?)

        events.clear()
        // The second argument is the unit id, which the loaded event echoes as flashlight_switch.
        val interstitial = AdManager.loadInterstitial("switch", "flashlight_switch", recorder)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded flashlight_switch"), events)
        // shown is not checked until the screen closes; the final list has it just before closed.
        interstitial.show()
        ShadowLooper.idleMainLooper()
        val screen = startedScreen(InterstitialActivity::class.java)
        screen.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded flashlight_switch", "shown", "closed"), events)
    }

    // The countdown reports its start value, one tick a second, and exactly one end.
    @Test
    fun countdownTicksThenEndsOnce() {
        val ticks = mutableListOf<Int>()
        var ends = 0
        val listener = object : CountdownTimer.Listener {
            override fun onTick(secondsRemaining: Int) { ticks += secondsRemaining }
            override fun onFinish() { ends++ }
        }
        val countdown = CountdownTimer(3, listener)
        // The first tick arrives synchronously inside start, before any idling.
        assertTrue(countdown.start())
        assertFalse(countdown.start()) // already running
        assertEquals(listOf(3), ticks)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf(3, 2), ticks)
        // Ticks 1 and 0 arrive within these five seconds, and nothing follows 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(listOf(3, 2, 1, 0), ticks)
        assertEquals(1, ends)
        // A finished countdown cannot be started again, and the refusal does not end it a second
        // time.
        assertFalse(countdown.start())
        assertEquals(1, ends)

        // Stopped countdowns tick no more, a restart within the second ticks once a second;
        // one started at zero ends once without ticking.
        ticks.clear()
        val stopped = CountdownTimer(5, listener)
        // Started and stopped before any idling, so only its first tick of 5 is recorded.
        stopped.start()
        assertTrue(stopped.stop())
        assertTrue(stopped.start())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The second 5 comes from the restart; a single 4 shows the stopped run's pending tick was
        // cancelled.
        assertEquals(listOf(5, 5, 4), ticks)
        assertTrue(stopped.stop())
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(listOf(5, 5, 4), ticks)
        // A start at zero returns false and sends no tick, yet counts as the second end.
        assertFalse(CountdownTimer(0, listener).start())
        assertEquals(listOf(5, 5, 4), ticks)
        assertEquals(2, ends)
    }
}
