/*
 * Runs Robolectric tests against the call-flash parts: the bundled config that DownloadManager
 * parses into AppBeans, its version-range matching, PluginLoader on bad archives and
 * NotificationService's start. The config tests go through settledConfig, which idles the main
 * looper and then polls DownloadManager's shared bean table until the app's own parse has landed,
 * because other tests can leave their own beans in that static state. versionRanges overwrites
 * beans through parseJson, so it calls settledConfig first, and a late app parse then cannot
 * replace its beans partway through. The service test builds the service twice, the second time
 * with a running-service entry for this process already present.
 */
package com.raltara

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.service.notification.NotificationListenerService
import com.android.absbase.AppContextHolder
import com.raltara.download2.AppBean
import com.raltara.download2.DownloadManager
import com.raltara.plugin.PluginLoader
import com.raltara.receiver.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Call-flash config, plugin loader and notification listener. */
@RunWith(RobolectricTestRunner::class)
class CallFlashTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Waits for AppApplication's parses of store.json (at init and in the remote-config callback). */
    private fun settledConfig(): AppBean? {
        // Runs the work the application has posted to the main looper before polling starts.
        ShadowLooper.idleMainLooper()
        // Polling gives up after five seconds, and the method then returns whatever config is
        // current, which may be null.
        val deadline = System.currentTimeMillis() + 5000
        // store.json's own host tells this app's parse apart from a config another test installed
        while (DownloadManager.getBean("101")?.downloadUrl?.contains(":8080/") != true
            && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The fixed pause after the match leaves time for a later parse, such as the remote-config
        // callback's, to finish replacing the config.
        Thread.sleep(200)
        return RaltaRaManager.getConfig()
    }

    /** AppApplication's RaltaRaManager.init parses the bundled store.json into AppBeans. */
    @Test
    fun storeJsonParsesIntoBeans() {
        val children = settledConfig()!!.children
        // The names must come in store.json's order, so reordering the children breaks this check.
        assertEquals(listOf("Neon Pulse", "Ocean Wave", "Starlight"), children!!.map { it.name })
        val first = children[0]
        assertEquals("1", first.parentId)
        assertEquals("4.8", first.score)
        assertEquals("http://127.0.0.1:8080/callflash/101/theme.apk", first.downloadUrl)
        assertEquals("http://127.0.0.1:8080/callflash/101/cover.png", first.mediumImg)
        // Lookup by id returns a bean equal to the first child, so the id table and the child list
        // agree.
        assertEquals(first, DownloadManager.getBean("101"))
        // The app is version 1: "1-" supports it, "2-" does not.
        assertTrue(DownloadManager.isVersionSupported(first, AppContextHolder.getSdkVersion()))
        assertFalse(DownloadManager.isVersionSupported(children[2], AppContextHolder.getSdkVersion()))
    }

    /** The config's version ranges: lists, single versions, open ends, reversed bounds and no "sv". */
    @Test
    fun versionRanges() {
        // Parses a root with one child whose sv is the argument, then fetches that child back by
        // its id c, so each call replaces the previous call's bean.
        fun bean(sv: String): AppBean {
            DownloadManager.parseJson("""{"id":"r","child":[{"id":"c","sv":"$sv"}]}""", false)
            return DownloadManager.getBean("c")!!
        }
        settledConfig()
        val ranges = bean("3-5, 7, 9-")
        // Worked through: 3-5 admits 3, 4 and 5, the lone 7 admits 7, and the open 9- admits 9 and
        // everything above it, so only 2, 6 and 8 drop out.
        assertEquals(listOf(3, 4, 5, 7, 9, 1000),
            listOf(2, 3, 4, 5, 6, 7, 8, 9, 1000).filter { DownloadManager.isVersionSupported(ranges, it) })
        val reversed = bean("5-3")
        // With reversed bounds only the first number passes: 5 is accepted and 4, between the
        // bounds, is not.
        assertTrue(DownloadManager.isVersionSupported(reversed, 5))
        assertFalse(DownloadManager.isVersionSupported(reversed, 4))
        // An empty sv admits every version, even 12345.
        assertTrue(DownloadManager.isVersionSupported(bean(""), 12345))
    }

    /** A missing or unreadable plugin archive gives null. */
    @Test
    fun missingOrUnreadablePluginGivesNull() {
        val missing = File(app.cacheDir, "absent.apk")
        // A path with no file behind it gives null, and so does a file that holds plain text
        // instead of an archive.
        assertNull(PluginLoader.load(app, missing.path))
        val unreadable = File(app.cacheDir, "garbage.apk").apply { writeText("not an archive") }
        assertNull(PluginLoader.load(app, unreadable.path))
    }

    /** The listener service goes foreground and re-enables its component to be bound again. */
    @Test
    fun notificationServiceStartsAndStaysEnabled() {
        val component = ComponentName(app, NotificationService::class.java)
        val pm = app.packageManager
        // Building the service with its own start intent runs onCreate, which is where the
        // foreground notification and the component toggle are checked.
        val controller = Robolectric.buildService(NotificationService::class.java,
            NotificationService.createStartIntent(app)).create()
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Disabled and enabled again by the service itself, keeping the app alive.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(component))
        // The shadow records the flags of the last setComponentEnabledSetting call, which shows
        // the toggle used DONT_KILL_APP.
        assertEquals(PackageManager.DONT_KILL_APP, shadowOf(pm).getComponentEnabledSettingFlags(component))
        // A null intent, which the system passes when it restarts a sticky service, still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        // The manifest has to list the service under the notification-listener interface,
        // otherwise the system cannot bind it.
        assertTrue(pm.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0)
            .any { it.serviceInfo.name == component.className })

        // Already running in this process: the component is left as it is.
        pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
        // A running-service entry for this component that carries this process's pid is what the
        // service takes as already running.
        val running = ActivityManager.RunningServiceInfo().apply { this.service = component; pid = Process.myPid() }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        Robolectric.buildService(NotificationService::class.java).create()
        assertEquals(0, shadowOf(pm).getComponentEnabledSettingFlags(component))
    }
}
