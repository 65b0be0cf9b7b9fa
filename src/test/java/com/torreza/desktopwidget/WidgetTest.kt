/*
 * Tests the home-screen widgets end to end under Robolectric. A widget is placed through the
 * shadow AppWidgetManager, and its first update starts FlashlightControlService with a state
 * query; the real service then answers with state that the providers turn into RemoteViews. The
 * ProviderUpdates shadow is installed for the whole class, so updates addressed by ComponentName
 * and partial updates reach the views the test reads back. A tap is a click on one of those views
 * followed by a main-looper idle. Results are read from the shadow camera's torch, the views'
 * drawables and system settings. Camera 0 is added before each test and the service is destroyed
 * after it.
 */
package com.torreza.desktopwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.torreza.R
import com.torreza.addCamera
import com.torreza.flash.FlashlightControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Locale

/** The widgets placed on the home screen, their taps and their redraws. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetTest.ProviderUpdates::class])
class WidgetTest {
    /**
     * Robolectric keeps widget views by id only: updates sent by ComponentName go to that provider's ids,
     * and a partial update is applied onto the view shown, as a launcher merges it.
     */
    @Implements(AppWidgetManager::class)
    class ProviderUpdates : ShadowAppWidgetManager() {
        /**
         * Resolves the provider to its widget ids and reuses the id-based update, so an update by
         * component reaches every placed widget of that provider.
         */
        @Implementation
        protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
            updateAppWidget(getAppWidgetIds(provider), views)

        /**
         * Reapplying onto the view already shown keeps whatever the partial update does not set,
         * such as the clock when only the Wi-Fi button is redrawn.
         */
        @Implementation
        protected fun partiallyUpdateAppWidget(ids: IntArray, views: RemoteViews) =
            ids.forEach { views.reapply(RuntimeEnvironment.getApplication(), getViewFor(it)) }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val cameras = app.getSystemService(CameraManager::class.java)
    /**
     * A getter, so each use fetches the shadow of the current AppWidgetManager instance.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    private var service: ServiceController<FlashlightControlService>? = null

    @Before
    fun flashCamera() {
        addCamera()
    }

    @After
    fun stop() {
        service?.destroy()
    }

    private fun lit() = Shadow.extract<ShadowCameraManager>(cameras).getTorchMode("0")

    /** Places a widget; its first update asks the service for the torch state, and the service starts with that intent. */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        // Creating the widget runs the provider's first update, which queues the service start
        // that is read next.
        val id = widgets.createWidget(provider, layout)
        val query = shadowOf(app).nextStartedService
        assertEquals("flashlight.n.flashlight.query.state", query.action)
        // The service is created with the query intent and startCommand delivers it, so the
        // service answers with the current torch state.
        service = Robolectric.buildService(FlashlightControlService::class.java, query).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        return id
    }

    private fun <T : View> view(widget: Int, id: Int): T = widgets.getViewFor(widget).findViewById<T>(id)!!

    /**
     * Compares the resource id the drawable was created from rather than its pixels.
     */
    private fun icon(widget: Int, id: Int) = shadowOf(view<ImageView>(widget, id).drawable).createdFromResId

    private fun tap(widget: Int, id: Int) {
        view<View>(widget, id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun flashWidgetTapTogglesTheTorchAndTheStateRedrawsTheIcon() {
        val w = place(FlashlightSwitchWidgetProvider::class.java, R.layout.widget_flash)
        assertEquals(R.drawable.widgets_icon_switch_off, icon(w, R.id.widget_flash_single))
        tap(w, R.id.widget_flash_single)
        assertTrue(lit())
        assertEquals(R.drawable.widgets_icon_switch_on, icon(w, R.id.widget_flash_single))
        // A second tap within 500 ms, which Android hands to a new provider as it does each broadcast: ignored.
        FlashlightSwitchWidgetProvider().onReceive(app, Intent("flashlight.n.widgetprovider.ACTION_CLICK_FLASH"))
        // The torch stays lit afterwards, which shows that the 500 ms guard holds across separate
        // provider instances.
        ShadowLooper.idleMainLooper()
        assertTrue(lit())
        Thread.sleep(550) // the provider ignores taps within 500 ms (wall clock)
        tap(w, R.id.widget_flash_single)
        assertFalse(lit())
        assertEquals(R.drawable.widgets_icon_switch_off, icon(w, R.id.widget_flash_single))
    }

    @Test
    fun controlWidgetTorchRotationWifiAndClock() {
        // Auto-rotate starts off, so the first rotation tap sets it to 1 and the second sets it
        // back to 0.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        widgets.setAlwaysRecreateViewsDuringUpdate(true) // a launcher draws the widget from its last update
        // Placed before this process started: no APPWIDGET_ENABLED comes now.
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "isWidgetsEnabled", true)
        val w = place(ControlWidgetProvider::class.java, R.layout.widget_flash_switch)
        // The expected clock follows the device's 12- or 24-hour setting, as the widget does.
        val format = if (DateFormat.is24HourFormat(app)) "HH:mm" else "hh:mm"
        val now = System.currentTimeMillis()
        assertEquals(SimpleDateFormat(format, Locale.getDefault()).format(now), view<TextView>(w, R.id.widget_time).text.toString())
        assertEquals(DateFormat.format(app.getString(R.string.time_format_date), now).toString(), view<TextView>(w, R.id.widget_date).text.toString())
        assertEquals(R.drawable.widgetbar_icon_switch_off, icon(w, R.id.widget_flash_flash))

        tap(w, R.id.widget_flash_flash)
        assertTrue(lit())
        assertEquals(R.drawable.widgetbar_icon_switch_on, icon(w, R.id.widget_flash_flash))
        tap(w, R.id.widget_flash_flash) // within 500 ms of the last tap: ignored
        assertTrue(lit())

        assertEquals(R.drawable.notification_icon_portrait, icon(w, R.id.widget_flash_screenrotation))
        tap(w, R.id.widget_flash_screenrotation)
        assertEquals(1, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(R.drawable.notification_icon_auto_rotate, icon(w, R.id.widget_flash_screenrotation))
        ControlWidgetProvider().onReceive(app, Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)) // on a new provider, as Android sends it
        // The Wi-Fi state broadcast makes the provider redraw, and the flash icon keeps its on
        // state through that redraw.
        assertEquals(R.drawable.widgetbar_icon_switch_on, icon(w, R.id.widget_flash_flash))

        // A Wi-Fi tap redraws its button alone: the clock stays and the other buttons still work.
        val wifi = app.getSystemService(WifiManager::class.java)
        // The tap flips whichever Wi-Fi state the shadow starts in, and the expected icon follows
        // from that starting state.
        val wifiOn = wifi.isWifiEnabled
        val time = view<TextView>(w, R.id.widget_time).text.toString()
        tap(w, R.id.widget_flash_wifi)
        assertEquals(!wifiOn, wifi.isWifiEnabled)
        assertEquals(if (wifiOn) R.drawable.notification_icon_wifi_off else R.drawable.notification_icon_wifi_on, icon(w, R.id.widget_flash_wifi))
        assertEquals(time, view<TextView>(w, R.id.widget_time).text.toString())
        tap(w, R.id.widget_flash_screenrotation)
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))

        // The clock ticks all the same.
        view<TextView>(w, R.id.widget_time).text = ""
        // The time was blanked first, so a matching text here shows that the tick rewrote it.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        ShadowLooper.idleMainLooper()
        assertEquals(SimpleDateFormat(format, Locale.getDefault()).format(System.currentTimeMillis()), view<TextView>(w, R.id.widget_time).text.toString())
    }
}
