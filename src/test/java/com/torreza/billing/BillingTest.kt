/*
 * Exercises the billing screen and the limits an unpaid user meets on the main screen, under
 * Robolectric. The billing test opens BillingActivity through its start helper and checks the
 * carousel, the countdown, the buy path and the close path. The other tests build MainActivity and
 * the real FlashlightControlService and drive them with flip, a drag on the switch, and drag, a
 * drag on the gear strip. idle ties the two together, because the screen sends its commands as
 * started service intents and idle hands those intents to the service controller. Results are read
 * from the shadow camera's torch, the queue of started activities and the service's state
 * broadcasts.
 */
package com.torreza.billing

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CameraManager
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.android.absbase.utils.DisplayUtils
import com.android.billing.compat.BillingServiceClient
import com.torreza.R
import com.torreza.addCamera
import com.torreza.event.FlashlightStateEvent
import com.torreza.flash.FlashlightControlService
import com.torreza.ui.FlashlightGearPositionView
import com.torreza.ui.MainActivity
import com.torreza.view.CountDownView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<FlashlightControlService>
    private var main: ActivityController<MainActivity>? = null

    /** The screen and the service leave the event bus, so no later test hears them. */
    @After
    fun close() {
        // The activity is walked through pause, stop and destroy in that order. main is null in
        // the billing-screen test, which builds and destroys its own activities.
        main?.pause()?.stop()?.destroy()
        // service is lateinit and only the main-screen tests assign it, so this check avoids an
        // uninitialized-property exception.
        if (::service.isInitialized) service.destroy()
    }

    /**
     * Finds a view and fails with a null-pointer error if the layout does not have it.
     */
    private inline fun <reified T : View> android.app.Activity.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Pops the next started activity from the application's shadow, and each call consumes one
     * entry.
     */
    private fun startedIntent(): Intent = shadowOf(app).nextStartedActivity

    /** Carousel pages and auto-scroll, ticking countdown, unpaid buy, close to next. */
    @Test
    fun billingScreenWithSourceAndNext() {
        BillingActivity.start(app, "splash", MainActivity::class.java)
        val intent = startedIntent()
        assertEquals(BillingActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(BillingActivity::class.java, intent).setup()
        val activity = controller.get()

        val pager = activity.v<ViewPager>(R.id.vp_carouse)
        assertEquals(3, activity.v<LinearLayout>(R.id.ll_nav_dot).childCount)
        // The adapter has more pages than there are dots, so dots and pages do not map one to one.
        assertTrue(pager.adapter!!.count > 3)
        val time = activity.v<TextView>(R.id.time)
        val seconds = mutableListOf<Long>()
        activity.v<CountDownView>(R.id.billing_countdown).listener = object : CountDownView.CountDownListener {
            override fun onSecond(second: Long) { seconds += second }
            override fun onMinute(minute: Long) {}
            override fun onHour(hour: Long) {}
            override fun onDay(day: Long) {}
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val first = time.text.toString()
        // One second in, the time reads 01:59:5 followed by any digit, so the countdown starts
        // near two hours, and the regex leaves the last digit free.
        assertTrue(first, Regex("01:59:5\\d").matches(first))
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNotEquals(first, time.text.toString())
        // Its listener hears each tick's seconds.
        assertEquals(time.text.toString().takeLast(2).toLong(), seconds.last())
        // Four idled seconds leave the carousel on page 1.
        assertEquals(1, pager.currentItem)
        // With no price from the billing service, the price text falls back to the unavailable
        // string.
        assertEquals(activity.getString(R.string.billing_price_unavailable),
            activity.v<TextView>(R.id.billing_price).text.toString())

        // An unpaid buy click leaves the screen open, records no purchase and shows the
        // not-completed toast.
        activity.v<View>(R.id.billing_buy).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(BillingManager.isPurchased())
        assertEquals(activity.getString(R.string.billing_purchase_not_completed), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        activity.v<View>(R.id.billing_close).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        controller.destroy()
        // Closed, the carousel scrolls no more.
        val page = pager.currentItem
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(page, pager.currentItem)

        // Without a next screen, close (and back) only finishes.
        BillingActivity.start(app)
        val plain = Robolectric.buildActivity(BillingActivity::class.java, startedIntent()).setup()
        plain.get().v<View>(R.id.billing_close).performClick()
        assertNull(shadowOf(plain.get()).nextStartedActivity)
        assertTrue(plain.get().isFinishing)
        plain.destroy()
    }

    /**
     * Any exception from the shadow lookup counts as an unlit torch.
     */
    private val torch get() = runCatching { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrDefault(false)

    /** MainActivity over the real service and a camera with a flash unit. */
    private fun mainScreen(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        addCamera()
        // The controller is stored in main so that close tears this screen down after the test.
        val screen = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("entrance", 1)).setup().also { main = it }
        // The screen starts the service, as on a phone.
        service = Robolectric.buildService(FlashlightControlService::class.java).create()
        idle()
        return screen.get()
    }

    /** Runs the looper and hands the started service intents to the real service. */
    private fun idle() {
        // Each round idles 200 ms and then drains the queued service starts. Three rounds let a
        // command sent in answer to an earlier one still reach the service.
        repeat(3) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            // nextStartedService pops one queued intent per call, and each intent goes to the same
            // service instance, so the loop breaks only when the queue is empty.
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
        }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // The down time and event time are both 0, and only the action and position vary.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun flip(main: MainActivity, on: Boolean) {
        val switch = main.v<View>(R.id.main_btn_flash_open)
        // On drags from the bottom row (height - 1) to the top (0), and off drags from y 1 to the
        // bottom, which is the same gesture reversed.
        val y = switch.height - 1f
        touch(switch, MotionEvent.ACTION_DOWN, 1f, if (on) y else 1f)
        touch(switch, MotionEvent.ACTION_MOVE, 1f, if (on) 0f else y)
        touch(switch, MotionEvent.ACTION_UP, 1f, if (on) 0f else y)
        idle()
    }

    /** Drags the gear strip by [slots] gear spacings from where it rests (gear n at n, SOS at -1). */
    private fun drag(main: MainActivity, slots: Float) {
        val gears = main.v<View>(R.id.flash_slideview)
        val spacing = DisplayUtils.dpToPx(app, 96f)
        touch(gears, MotionEvent.ACTION_DOWN, 0f, 1f)
        // Worked number: a drag of 3.2 spacings snaps to gear 3, and from there a drag of -4.4
        // lands near -1.4 and snaps to -1, the SOS slot.
        touch(gears, MotionEvent.ACTION_MOVE, slots * spacing, 1f)
        touch(gears, MotionEvent.ACTION_UP, slots * spacing, 1f)
        // The strip snaps to the gear in its own drawing over 80 ms and takes no touch until then.
        val canvas = Canvas(Bitmap.createBitmap(gears.width, gears.height, Bitmap.Config.ARGB_8888))
        // Drawing into an offscreen bitmap advances the snap animation. Ten rounds of a 15 ms
        // sleep and a 20 ms looper idle pass the 80 ms snap on both the wall clock and the looper
        // clock.
        repeat(10) { gears.draw(canvas); Thread.sleep(15); ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS) }
        idle()
    }

    /** Whether billing is among the screens started since the last look. */
    private fun billingOpened(): Boolean = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        .any { it.component?.className == BillingActivity::class.java.name }

    /**
     * Takes the newest state broadcast the service sent and reads its FlashlightStateEvent. It
     * fails if no such broadcast was sent.
     */
    private fun lastState(): FlashlightStateEvent = shadowOf(app).broadcastIntents
        .last { it.action == "flashlight.n.push.flashlight.state" }
        .getParcelableExtra("EXTRA_FLASH_STATE", FlashlightStateEvent::class.java)!!

    /** Unpaid: gear 3 while lit and a switch-on at SOS open billing and leave the torch dark. */
    @Test
    fun unpaidGearsOpenBilling() {
        val main = mainScreen()
        flip(main, true)
        assertTrue(torch)
        assertFalse(billingOpened())
        // Gear 3 chosen while the torch is lit opens billing for an unpaid user and turns the
        // torch off.
        drag(main, 3.2f)
        assertTrue(billingOpened())
        assertFalse(torch)
        drag(main, -4.4f)
        // Switching on at the SOS slot opens billing again and leaves the torch dark.
        flip(main, true)
        assertTrue(billingOpened())
        assertFalse(torch)
    }

    /** Unpaid: three uses a day light the torch, the 4th opens billing instead. */
    @Test
    fun unpaidFourthUseOpensBilling() {
        val main = mainScreen()
        // Three on-off cycles use up the daily allowance without opening billing.
        repeat(3) {
            flip(main, true)
            assertTrue(torch)
            flip(main, false)
        }
        assertFalse(billingOpened())
        flip(main, true)
        assertTrue(billingOpened())
        assertFalse(torch)
    }

    /** A test-granted purchase opens the gates: a 4th use, gear 3, SOS and the notification's button past the limit. */
    @Test
    fun purchaseOpensGates() {
        // The test hook records a premium purchase with the billing client, and refresh makes
        // BillingConfig read it before isPremium is asked.
        BillingServiceClient.grantPurchaseForTest(app, BillingConfig.SKU_PREMIUM)
        BillingConfig.refresh()
        assertTrue(BillingManager.isPremium())
        val main = mainScreen()
        repeat(3) {
            flip(main, true)
            flip(main, false)
        }
        flip(main, true)
        assertTrue(torch)
        drag(main, 3.2f)
        // Gear 3 reports mode 3 with the torch blinking.
        assertEquals(3, lastState().mode)
        assertTrue(lastState().blinking)
        drag(main, -4.4f)
        // SOS sits at -1 on the strip but is reported as mode 4, also blinking.
        assertEquals(4, lastState().mode)
        assertTrue(lastState().blinking)
        assertFalse(billingOpened())
        // A main screen opened now shows the service's running gear (SOS) on its strip.
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // idle hands any service intents this second screen starts to the running service, so its
        // state can reach the strip.
        idle()
        assertEquals(4, again.get().v<FlashlightGearPositionView>(R.id.flash_slideview).selectedGear)
        again.pause().stop().destroy()
        // The notification's flash button past the daily limit (job 10) lights the torch too.
        flip(main, false)
        assertFalse(torch)
        // This broadcast action is the one the notification's button sends, and after four uses
        // today it still lights the torch for a premium user.
        app.sendBroadcast(Intent("flashlight.n.flashlight.notify.on.off"))
        idle()
        assertTrue(torch)
        assertFalse(billingOpened())
    }
}
