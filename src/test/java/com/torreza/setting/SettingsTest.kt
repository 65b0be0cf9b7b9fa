/*
 * Runs the settings and about screens under Robolectric, opening them as the app does and
 * following the intents they fire. open() builds and sets up an activity and keeps its controller
 * in screens, so close() tears them down newest first; only settingsRows creates the flash
 * service. nextScreen() takes the next intent Robolectric recorded as started, which is how each
 * row's target screen is checked without launching it. Notification access is granted or withdrawn
 * by writing the secure enabled_notification_listeners setting directly.
 */
package com.torreza.setting

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.android.billing.compat.BillingServiceClient
import com.raltara.receiver.NotificationService
import com.torreza.AppPrefs
import com.torreza.R
import com.torreza.billing.BillingActivity
import com.torreza.billing.BillingConfig
import com.torreza.flash.FlashlightControlService
import com.torreza.flash.ui.CallscreenListActivity
import com.torreza.notification.NotificationConfirmDialog
import com.torreza.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * lateinit, so close() checks isInitialized; aboutScreen never creates the service.
     */
    private lateinit var service: ServiceController<FlashlightControlService>

    /** Screens and the service leave the event bus, so no later test hears them. */
    @After
    fun close() {
        // Newest first, each through pause, stop and destroy.
        screens.reversed().forEach { it.pause().stop().destroy() }
        if (::service.isInitialized) service.destroy()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    private fun Activity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Each call removes the intent it returns from Robolectric's queue, so the next call sees the
     * following one, and null once the queue is empty.
     */
    private fun nextScreen(): String? = shadowOf(app).nextStartedActivity?.component?.className

    /** The show-notification row, the call-flash, about and message-reminder rows (unpaid, then paid). */
    @Test
    fun settingsRows() {
        // create() runs only onCreate; start commands are handed over by hand below.
        service = Robolectric.buildService(FlashlightControlService::class.java).create()
        val foreground = shadowOf(service.get())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Settings is reached from the main screen's settings button.
        open(MainActivity::class.java, null).click(R.id.setting_btn)
        // Settings is opened with the intent the main screen's button recorded.
        val settings = open(SettingsActivity::class.java, shadowOf(app).nextStartedActivity)
        val row = settings.findViewById<SettingItem>(R.id.setting_show_notification)!!
        // The show-notification row starts checked.
        assertTrue(row.isChecked())

        for (shown in listOf(false, true)) {
            settings.click(R.id.setting_show_notification)
            assertEquals(shown, row.isChecked())
            assertEquals(shown, AppPrefs.isShowNotification())
            // The toggle sends start intents that Robolectric only records; each one is fed to the
            // service until none remain.
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
            // Gone: the service leaves the foreground with its toggle notification; back: 4097 is posted again.
            assertEquals(!shown, foreground.isForegroundStopped)
            // getNotification gives null once the notification is cancelled.
            assertEquals(shown, posted.getNotification(4097) != null)
        }
        // Later start commands keep the toggle notification in the foreground.
        FlashlightControlService.queryFlashState(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 0)
        assertEquals(4097, foreground.lastForegroundNotificationId)

        settings.click(R.id.setting_call_flash)
        assertEquals(CallscreenListActivity::class.java.name, nextScreen())
        settings.click(R.id.setting_about)
        assertEquals(AboutActivity::class.java.name, nextScreen())
        settings.click(R.id.setting_notification_msg_remind)
        // Unpaid, the reminder row opens billing and the reminder stays off.
        assertEquals(BillingActivity::class.java.name, nextScreen())
        assertFalse(AppPrefs.isMsgRemindEnabled())

        // Paid, the reminder row asks for notification access instead.
        BillingServiceClient.grantPurchaseForTest(app, BillingConfig.SKU_PREMIUM)
        BillingConfig.refresh()
        settings.click(R.id.setting_notification_msg_remind)
        // No screen is started; a NotificationConfirmDialog is shown, found below by its class's
        // simple name as the fragment tag.
        assertNull(nextScreen())

        // Access granted in system settings: back from there the dialog closes and the reminder is on.
        fun grantInDialog() {
            val dialog = settings.fragmentManager.findFragmentByTag(NotificationConfirmDialog::class.java.simpleName)
            ((dialog as NotificationConfirmDialog).dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The value is the package and the listener class name joined by "/", the form Android
            // uses to list enabled listeners.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/${NotificationService::class.java.name}")
            // A pause and resume of the settings screen, as on coming back from system settings,
            // makes it check access again.
            screens.last().pause().resume()
            ShadowLooper.idleMainLooper()
        }
        grantInDialog()
        val remind = settings.findViewById<SettingItem>(R.id.setting_notification_msg_remind)!!
        assertTrue(remind.isChecked())
        settings.click(R.id.setting_notification_msg_remind)
        // With access still granted, off and on again need no dialog, and none is left open.
        assertFalse(remind.isChecked())
        settings.click(R.id.setting_notification_msg_remind)
        assertTrue(remind.isChecked())
        assertNull(settings.fragmentManager.findFragmentByTag(NotificationConfirmDialog::class.java.simpleName))
        // Turned off, access withdrawn, then on again through the dialog: the reminder is on.
        settings.click(R.id.setting_notification_msg_remind)
        // An empty value withdraws access, so turning the reminder on again shows the dialog.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        settings.click(R.id.setting_notification_msg_remind)
        grantInDialog()
        assertTrue(remind.isChecked())
    }

    /** Version "v" + versionName, both links open the browser, close finishes. */
    @Test
    fun aboutScreen() {
        AboutActivity.launch(app)
        val about = open(AboutActivity::class.java, shadowOf(app).nextStartedActivity)
        val versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertTrue(versionName!!.isNotEmpty())
        assertEquals("v$versionName", about.findViewById<TextView>(R.id.about_version)!!.text.toString())

        val links = listOf(R.id.about_ad_choice, R.id.about_privacy).map {
            about.click(it)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The scheme starts with "http", so both http and https pass.
            assertTrue(intent.data!!.scheme!!.startsWith("http"))
            intent.data
        }
        // The two rows open different addresses.
        assertEquals(2, links.toSet().size)
        assertFalse(about.isFinishing)
        about.click(R.id.iv_close)
        assertTrue(about.isFinishing)
    }
}
