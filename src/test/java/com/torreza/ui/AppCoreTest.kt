/*
 * Runs the app's screens under the real AppApplication: first-launch consent, the timed splash,
 * the main screen's torch switch and exit toast, and the permission dialog. launch() builds
 * whatever activity an intent names and keeps its controller in screens, so close() can tear all
 * of them down newest first. next() takes the next intent Robolectric recorded as started, and the
 * flow moves from screen to screen by launching those intents. Intents that start
 * FlashlightControlService are only recorded, so handServiceIntents feeds them to the service by
 * hand.
 */
package com.torreza.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.android.absbase.utils.PrefsStore
import com.torreza.AppApplication
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.addCamera
import com.torreza.billing.BillingActivity
import com.torreza.flash.FlashlightControlService
import com.torreza.ui.widget.GuideSettingsDialog
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** The app's screens under the real AppApplication. */
@RunWith(RobolectricTestRunner::class)
class AppCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<out Activity>>()
    private var service: ServiceController<FlashlightControlService>? = null

    /** Screens and the service leave the event bus, so no later test hears them. */
    @After
    fun close() {
        screens.reversed().forEach { it.pause().stop().destroy() }
        service?.destroy()
    }

    /**
     * Each call removes the intent it returns from the queue, and gives null when none is left.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * The activity class is loaded by name from the intent's component, so any recorded intent can
     * be launched.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().also { screens += it }.get()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun tap(view: View) {
        // Raw down and up events run the view's touch handling instead of performClick; 200 ms of
        // looper time lets posted work follow.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle(200)
    }

    /** Consent on the first launch, the animated splash on later ones, then billing before main. */
    @Test
    fun appStartsThroughConsentThenSplash() {
        assertTrue(app is AppApplication)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var splash = launch(launcher)
        assertEquals(SplashActivity::class.java, splash.javaClass)
        // The launch count goes up on every splash launch: 1 on the first.
        assertEquals(1, AppPrefs.FeatureGate.launchCount())
        // The consent layout has no animated icon.
        assertNull(splash.findViewById(R.id.icon))
        val agree = splash.findViewById<View>(R.id.btn_privacy_check)
        // Unticked, a tap on Agree does nothing; ticked again, it goes on.
        splash.findViewById<View>(R.id.iv_check_privacy).performClick()
        tap(agree)
        assertFalse(AppPrefs.FeatureGate.isPrivacyAccepted())
        assertNull(next())
        // The policy text opens the browser on an https page.
        splash.findViewById<View>(R.id.tv_check_privacy).performClick()
        val browser = next()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https", browser.data!!.scheme)
        splash.findViewById<View>(R.id.iv_check_privacy).performClick()
        tap(agree)
        assertTrue(AppPrefs.FeatureGate.isPrivacyAccepted())
        assertTrue(splash.isFinishing)
        var billing = next()!!
        assertEquals(BillingActivity::class.java.name, billing.component!!.className)
        // Billing is told which screen comes after it through the "next" extra.
        assertEquals(MainActivity::class.java, billing.getSerializableExtra("next"))

        // A later launch: no consent, the animated splash, and on to billing after 5 s (mode 1), not before.
        splash = launch(launcher)
        assertEquals(2, AppPrefs.FeatureGate.launchCount())
        assertNull(splash.findViewById(R.id.iv_check_privacy))
        assertTrue(splash.findViewById<View>(R.id.icon).isShown)
        // 4900 ms is short of the 5 s delay: nothing has started yet.
        idle(4900)
        assertNull(next())
        assertFalse(splash.isFinishing)
        // A further 200 ms brings the total to 5100 ms, past the delay.
        idle(200)
        billing = next()!!
        assertEquals(BillingActivity::class.java.name, billing.component!!.className)
        assertEquals(MainActivity::class.java, billing.getSerializableExtra("next"))
        assertTrue(splash.isFinishing)

        // Back before the delay ends: the splash closes and no screen follows.
        launch(launcher).onBackPressed()
        // Destroyed here and taken out of screens, so close() does not tear it down again.
        screens.removeAt(screens.size - 1).pause().stop().destroy()
        // Idling past the 5 s delay shows that the pending move to billing was dropped.
        idle(5100)
        assertNull(next())
    }

    private fun mainScreen(): MainActivity {
        MainActivity.start(app, 1)
        return launch(next()!!) as MainActivity
    }

    /**
     * Three rounds of 200 ms idling, each feeding every recorded service start intent to the
     * service until none remain, because posted work can send more intents later.
     */
    private fun handServiceIntents() = repeat(3) {
        idle(200)
        while (true) service!!.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
    }

    /** The switch asks for the camera first, then lights and darkens the torch; indicator and mask follow. */
    @Test
    fun switchAsksForCameraThenTogglesTheTorch() {
        addCamera()
        // Yesterday's three uses: the screen starts today's count over.
        PrefsStore.getInstance().putString("dateTag", "2000-01-01")
        PrefsStore.getInstance().putInt("flashLimited", 3)
        val main = mainScreen()
        // The stale count is reset to 0 and dateTag is set to today's date in yyyy-MM-dd form.
        assertEquals(0, PrefsStore.getInstance().getInt("flashLimited", -1))
        assertEquals(SimpleDateFormat("yyyy-MM-dd").format(Date()), PrefsStore.getInstance().getString("dateTag", ""))
        val asked = shadowOf(main).lastRequestedPermission!!
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        // Created after the main screen, so the intents the screen already sent wait in the queue
        // for handServiceIntents.
        service = Robolectric.buildService(FlashlightControlService::class.java).create()
        handServiceIntents()

        val switch = main.findViewById<FlashlightSwitchButton>(R.id.main_btn_flash_open)
        val indicator = main.findViewById<ImageView>(R.id.flash_indicator)
        val mask = main.findViewById<ImageView>(R.id.flash_mask)
        fun drag(from: Float, to: Float) {
            // A down, a move and an up at the target position make one drag.
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
                switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, y, 0))
            handServiceIntents()
        }
        fun lit() = runCatching { shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0") }.getOrDefault(false)
        // The lowest pixel row still inside the switch.
        val bottom = switch.height - 1f
        // Dragging up checks the switch, but without the camera permission the torch stays dark
        // and the permission is asked for again.
        drag(bottom, 0f)
        assertFalse(lit())
        assertTrue(switch.isChecked)
        val again = shadowOf(main).lastRequestedPermission!!
        assertTrue(again.requestedPermissions.contains(Manifest.permission.CAMERA))

        // The user grants: both pending requests (screen start, switch) come back granted.
        shadowOf(app).grantPermissions(*again.requestedPermissions)
        // Both pending requests get a result; IntArray gives zeros, and 0 is
        // PackageManager.PERMISSION_GRANTED.
        repeat(2) { main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, IntArray(again.requestedPermissions.size)) }
        handServiceIntents()
        assertTrue(lit())
        assertTrue(indicator.isSelected)
        assertEquals(R.drawable.flashlight_main_effect_on, shadowOf(mask.drawable).createdFromResId)

        // Dragging back down turns it off, and the indicator and mask follow.
        drag(0f, bottom)
        assertFalse(lit())
        assertFalse(indicator.isSelected)
        assertEquals(R.drawable.flashlight_main_effect_off, shadowOf(mask.drawable).createdFromResId)
    }

    /** The first back shows the toast, a second within 2.5 s leaves; a later one toasts again. */
    @Test
    fun backTwiceToLeave() {
        val main = mainScreen()
        main.onBackPressed()
        assertEquals(main.getString(R.string.double_click_exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        ShadowToast.reset()
        // 2600 ms is past the 2.5 s window, so this back counts as a first one again.
        Thread.sleep(2600) // the screen reads the wall clock
        main.onBackPressed()
        assertEquals(main.getString(R.string.double_click_exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // A third back within the window leaves.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    /** Missing overlay/listener access shows the dialog; rows open the settings and the guide; it closes once both are granted. */
    @Test
    fun permissionDialogUntilBothGranted() {
        mainScreen()
        val controller = screens.last()
        // The permission dialog is the shown dialog that has the ll_screen row.
        val dialog = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.ll_screen) != null }
        assertTrue(dialog.isShowing)

        dialog.findViewById<View>(R.id.ll_screen).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next()!!.action)
        // The guide appears after a delay shorter than 1100 ms.
        idle(1100)
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide is GuideSettingsDialog && guide.isShowing)
        // Shown from the application context, it is an overlay window; a touch outside and a later dismiss both close it.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, guide.window!!.attributes.type)
        guide.cancel()
        guide.dismiss()
        dialog.findViewById<View>(R.id.ll_call).performClick()
        // The listener row opens the system page for notification listener access.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next()!!.action)
        idle(1100)

        // Overlay alone is not enough; the listener too closes it on the next resume.
        ShadowSettings.setCanDrawOverlays(true)
        // Pause and resume make the screen check both permissions again; 600 ms lets the check
        // run.
        controller.pause().resume()
        idle(600)
        assertTrue(dialog.isShowing)
        // The listener entry is the package and the listener class joined by "/".
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/com.raltara.receiver.NotificationService")
        controller.pause().resume()
        idle(600)
        assertFalse(dialog.isShowing)
    }
}
