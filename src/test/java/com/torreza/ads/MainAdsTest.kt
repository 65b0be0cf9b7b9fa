/*
 * Checks the main screen's banner ad and the interstitial tied to the stored switch-off count,
 * using a shadow camera, the real FlashlightControlService and touch drags on the flashlight
 * switch. The test seeds the count at 4 so that its first switch-off is the fifth. slide fires a
 * down, move and up sequence, then idles half a second so the torch and the counter settle. The
 * service controller is kept in a field so the After method destroys it even when an assertion
 * fails.
 */
package com.torreza.ads

import android.Manifest
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.duapps.ad.InterstitialAdActivity
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.addCamera
import com.torreza.flash.FlashlightControlService
import com.torreza.ui.FlashlightSwitchButton
import com.torreza.ui.MainActivity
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The main screen's banner and the interstitial of every fifth switch-off. */
@RunWith(RobolectricTestRunner::class)
class MainAdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cameras = app.getSystemService(CameraManager::class.java)
    private var service: ServiceController<FlashlightControlService>? = null

    /**
     * Reads the shadow's torch state for camera 0, the id that addCamera uses by default.
     */
    private fun lit() = Shadow.extract<ShadowCameraManager>(cameras).getTorchMode("0")

    @After
    fun stop() {
        service?.destroy()
    }

    /** Drags the switch knob from its end up (on) or down (off), as a finger does. */
    private fun slide(switch: View, on: Boolean) {
        // On starts one pixel above the bottom and ends at y 1, while off runs the same path in
        // reverse, so each gesture spans almost the whole height.
        val from = if (on) switch.height - 1f else 1f
        val to = if (on) 1f else switch.height - 1f
        // All three events share one timestamp, and only the action and y change between them.
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            switch.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, y, 0))
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }

    @Test
    fun bannerShowsAndFifthSwitchOffPreloadsTheNextOnesInterstitial() {
        addCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppPrefs.FeatureGate.setSwitchOffCount(4)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // The banner is expected to be the ad container's first child, and its own first child is
        // a TextView that reads Ad.
        val banner = activity.findViewById<ViewGroup>(R.id.ad_layout)!!.getChildAt(0) as IronSourceBannerLayout
        assertEquals("Ad", (banner.getChildAt(0) as TextView).text)

        // The service's first state reaches the screen, which lights the torch and turns its switch on.
        service = Robolectric.buildService(FlashlightControlService::class.java).create()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val switch = activity.findViewById<FlashlightSwitchButton>(R.id.main_btn_flash_open)!!
        assertTrue(switch.isChecked && lit())
        val started = shadowOf(app)
        // Each nextStartedActivity call pops one entry, so the loop empties the queue and later
        // checks see only the screens the switch-offs start.
        while (started.nextStartedActivity != null) Unit // drop screens started so far
        slide(switch, on = false) // the fifth switch-off: nothing held to show yet
        assertFalse(lit())
        assertEquals(5, AppPrefs.FeatureGate.getSwitchOffCount())
        slide(switch, on = true) // loads the interstitial, not shown yet
        assertNull(started.nextStartedActivity)
        slide(switch, on = false)
        // The next switch-off shows the interstitial loaded after the fifth one, which appears as
        // a start of InterstitialAdActivity.
        assertEquals(InterstitialAdActivity::class.java.name, started.nextStartedActivity?.component?.className)
    }
}
