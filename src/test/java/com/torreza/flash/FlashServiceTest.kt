/*
 * Starts the real FlashlightControlService under Robolectric and drives it as the app does:
 * through a FlashlightStateHandler whose listener records callback names in heard, through the
 * toggle notification, and through broadcast intents. State events the service posts on the
 * default EventBus reach the handler only through Screen, which start() registers before creating
 * the service so that the first state is not missed. stop() unregisters Screen and destroys the
 * service after each test. A camera with a flash is added before each test, and lit() and
 * samples() read the torch mode of camera "0" after advancing the main looper.
 */
package com.torreza.flash

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.absbase.utils.PrefsHelper
import com.torreza.R
import com.torreza.addCamera
import com.torreza.billing.BillingActivity
import com.torreza.event.FlashlightStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The torch side: the real FlashlightControlService over Robolectric's camera. */
@RunWith(RobolectricTestRunner::class)
class FlashServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cameras = app.getSystemService(CameraManager::class.java)
    private var service: ServiceController<FlashlightControlService>? = null
    /**
     * Callback names in arrival order; onFlashError is recorded as "first" followed by its mode,
     * so "first0" below is onFlashError(0).
     */
    private val heard = mutableListOf<String>()
    private val handler = FlashlightStateHandler(app, object : FlashlightStateHandler.FlashListener {
        override fun onFlashFirstOn() { heard += "firstOn" }
        override fun onFlashOn() { heard += "on" }
        override fun onFlashStopped() { heard += "stopped" }
        override fun onFlashError(mode: Int) { heard += "first$mode" }
        override fun onFlashBlinkStart() { heard += "blink" }
        override fun onFlashBlinkStop() { heard += "blinkStop" }
    }, false)

    /** Hands the service's state events to FlashlightStateHandler, as the main screen does. */
    inner class Screen {
        @Subscribe
        fun onState(event: FlashlightStateEvent) = handler.handleStateEvent(event, false)
    }
    private val screen = Screen()

    @Before
    fun flashCamera() {
        addCamera()
    }

    @After
    fun stop() {
        // The default bus is process-wide, so a Screen left registered would also hear the next
        // test's events.
        if (EventBus.getDefault().isRegistered(screen)) EventBus.getDefault().unregister(screen)
        service?.destroy()
    }

    private fun start(): FlashlightControlService {
        EventBus.getDefault().register(screen)
        // create() runs only onCreate; the controller is kept so stop() can destroy the service.
        return Robolectric.buildService(FlashlightControlService::class.java).create().also { service = it }.get()
    }

    private fun lit() = Shadow.extract<ShadowCameraManager>(cameras).getTorchMode("0")

    /** Torch samples: the first after [first] ms, then one every [step] ms; '#' lit, '.' dark. */
    private fun samples(first: Long, step: Long, n: Int) = (0 until n).joinToString("") {
        ShadowLooper.idleMainLooper(if (it == 0) first else step, TimeUnit.MILLISECONDS)
        if (lit()) "#" else "."
    }

    @Test
    fun switchTurnsTheTorchOnAndOffThroughTheService() {
        start()
        // The first state says the torch is usable, so the screen's switch works.
        assertEquals(listOf("first0", "stopped"), heard)
        // Mode 0 is steady light; the torch is lit at once, with no looper time needed.
        handler.notifyFlashState(true, 0)
        assertTrue(lit())
        handler.notifyFlashState(false, 0)
        assertFalse(lit())
        // Switching on after the first state gives firstOn, and switching off gives stopped again.
        assertEquals(listOf("first0", "stopped", "firstOn", "stopped"), heard)
    }

    @Test
    fun gearsBlinkAndSosOnTheRunningTorch() {
        start()
        // Gear 2 blinks with a 350 ms phase: samples at 175, 525, 875 and 1225 ms read on, off,
        // on, off.
        handler.notifyFlashState(true, 2) // switch on with gear 2 chosen
        assertEquals("#.#.", samples(175, 350, 4))
        assertTrue(heard.contains("blink"))
        handler.sendOnEvent(true, 4) // the SOS gear
        // 34 samples of 200 ms cover one full SOS cycle, ending in its seven-unit dark pause.
        assertEquals("#.#.#...###.###.###...#.#.#.......", samples(100, 200, 34))
        handler.sendOnEvent(true, 0)
        // Mode 0 on a running torch goes back to steady light.
        assertEquals("###", samples(300, 600, 3))
    }

    private fun notificationView(): View {
        // 4097 is the id the toggle notification is posted under; its RemoteViews are inflated
        // into a throwaway FrameLayout so views can be found and clicked.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4097)
        return notification.contentView.apply(app, FrameLayout(app))
    }

    private fun tapFlash() {
        notificationView().findViewById<View>(R.id.notify_item_flash_light)!!.performClick()
        // 150 ms of looper time lets the click's posted work reach the service and the torch.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)
    }

    @Test
    fun notificationTapTogglesTheTorchUntilTheDailyLimitOpensBilling() {
        // Yesterday's three uses start over today.
        PrefsHelper.getInstance().putString("dateTag", "2000-01-01")
        PrefsHelper.getInstance().putInt("flashLimited", 3)
        start()
        tapFlash()
        assertTrue(lit())
        val icon = notificationView().findViewById<ImageView>(R.id.notify_img_flash_light)
        // The view is inflated again from the current notification, so the icon shows the drawable
        // of the posted state.
        assertEquals(R.drawable.notification_icon_light_on, shadowOf(icon!!.drawable).createdFromResId)
        tapFlash()
        assertFalse(lit())
        repeat(4) { tapFlash() } // on (2nd use), off, on (3rd use), off: turning off is never blocked
        assertFalse(lit())
        // No screen has been started so far: three uses today stay within the limit.
        assertNull(shadowOf(app).nextStartedActivity)
        tapFlash() // a 4th use today, unpaid
        assertFalse(lit())
        // A fourth use opens BillingActivity instead of lighting, and the stored count stays at 3,
        // so the blocked use is not counted.
        assertEquals(BillingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(3, PrefsHelper.getInstance().getInt("flashLimited", 0))
    }

    @Test
    fun serviceIntentsBlinkQueryAndForceStop() {
        start()
        val replies = mutableListOf<FlashlightStateEvent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                replies += intent.getParcelableExtra<FlashlightStateEvent>("EXTRA_FLASH_STATE")!!
            }
        }, IntentFilter("flashlight.n.push.flashlight.state"), Context.RECEIVER_NOT_EXPORTED)
        // Every command is sent under the "flashlight.n.flashlight." prefix with blink level 4
        // attached.
        fun send(action: String) = app.sendBroadcast(Intent("flashlight.n.flashlight.$action").setPackage(app.packageName)
            .putExtra("EXTRA_KEY_BLINK_LEVEL", 4))
        send("blink")
        send("on.off")
        // blink sets the request to level 4 and on.off lights with it; 11 samples of 200 ms cover
        // the opening of the SOS pattern.
        assertEquals("#.#.#...###", samples(100, 200, 11))
        replies.clear()
        // The query starts the service with an intent; Robolectric only records it, so it is
        // handed to the service by startCommand, and idling the looper delivers the reply
        // broadcast.
        FlashlightControlService.queryFlashState(app)
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        assertTrue(replies.single().blinking && replies.single().mode == 4)
        send("force.stop")
        assertEquals("..", samples(300, 600, 2))
        send("on.off") // the request went back to steady light
        assertEquals("##", samples(300, 600, 2))
        // Destroying the service stops its watch on the mobile data setting.
        val dataObservers = { shadowOf(app.contentResolver).getContentObservers(Settings.Secure.getUriFor("mobile_data")).size }
        val watching = dataObservers()
        service!!.destroy()
        service = null
        // Exactly one observer fewer after destroy.
        assertEquals(watching - 1, dataObservers())
    }
}
