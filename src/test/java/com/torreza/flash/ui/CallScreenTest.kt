/*
 * Exercises the call-theme list, the theme preview and the incoming-call window against an
 * HttpServer on a free local port. The server answers any path ending in /theme.apk with the same
 * bytes and every other path with a 404. setUp installs the OkDownload provider, waits until the
 * app has parsed its bundled store.json, then parses it again with the server's port in place of
 * 8080, so every download in the tests hits this server. waitFor polls a condition while advancing
 * the main looper and sleeping, since downloads finish on background threads. The ringing-call
 * test swaps in RecordingTelecomManager so that answer and reject can be observed.
 */
package com.torreza.flash.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.liulishuo.okdownload.OkDownloadProvider
import com.raltara.RaltaRaManager
import com.raltara.download2.DownloadManager
import com.sun.net.httpserver.HttpServer
import com.torreza.R
import com.torreza.billing.BillingActivity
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/** Theme list, preview and incoming-call window, themes served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val theme = "theme file bytes".toByteArray()
    /**
     * Port 0 lets the system choose a free port, read back later from server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith("/theme.apk")) theme else ByteArray(0)
            // A length of -1 sends headers with no body; otherwise the body length is declared up
            // front.
            ex.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            // Closing the exchange ends a bodyless 404; closing the body stream ends a 200.
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
        }
        // Started in the initializer, so the server runs for the whole test until tearDown stops
        // it.
        start()
    }

    /** Records the calls that Robolectric's TelecomManager shadow otherwise drops. */
    @Implements(TelecomManager::class)
    class RecordingTelecomManager : ShadowTelecomManager() {
        /**
         * A companion list, so it outlives a single test; the call test clears it before use.
         */
        companion object { val calls = mutableListOf<String>() }
        @Implementation override fun acceptRingingCall() {
            // As on a phone, answering needs ANSWER_PHONE_CALLS.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) throw SecurityException()
            calls += "accept"
        }
        @Implementation override fun endCall(): Boolean { calls += "end"; return true }
    }

    @Before
    fun setUp() {
        // Registers OkDownload's provider under the app's authority so the download library can
        // start inside the test.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "flashlight.n.com.liulishuo.okdownload")
        // Let the app's own parses of store.json (init and the config callback) land, then point
        // the bundled config at this server.
        ShadowLooper.idleMainLooper()
        // Bean "101" having a URL with ":8080/" shows that the app's own parse of the bundled
        // config has landed.
        waitFor("app config") { DownloadManager.getBean("101")?.downloadUrl?.contains(":8080/") == true }
        // A short pause so the parse below is the last one to set the beans' URLs.
        Thread.sleep(200)
        val json = app.assets.open("store.json").bufferedReader().readText()
        DownloadManager.parseJson(json.replace("127.0.0.1:8080", "127.0.0.1:${server.address.port}"), false)
    }

    @After
    fun tearDown() = server.stop(0)

    private fun waitFor(what: String, done: () -> Boolean) {
        // Ten seconds of wall-clock time; the assertion fails the test with the name of what it
        // waited for.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // idleFor moves the looper clock and runs due callbacks, and the sleep gives
            // background download threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /**
     * The drawable resource a view's background came from, which is how a row's download state is
     * read.
     */
    private fun bg(view: View) = shadowOf(view.background).createdFromResId

    /** The beans in the grid; download to the bean's file; unsupported version -> update dialog. */
    @Test
    @Config(qualifiers = "w360dp-h1000dp")
    fun listShowsBeansDownloadsAndAsksForUpdate() {
        val activity = Robolectric.buildActivity(CallscreenListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvCallScreenList)
        waitFor("rows") { list.childCount == 3 }
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        assertEquals(listOf("Neon Pulse", "Ocean Wave", "Starlight"),
            (0..2).map { row(it).findViewById<TextView>(R.id.item_name).text.toString() })
        assertEquals("4.8", row(0).findViewById<TextView>(R.id.tv_score).text.toString())

        val bean = DownloadManager.getBean("101")!!
        // getTaskKey gives the path the download writes the theme to.
        val file = File(DownloadManager.getTaskKey(bean))
        assertFalse(file.exists())
        val icon = row(0).findViewById<ImageView>(R.id.iv_download)
        assertEquals(R.drawable.caller_icon_download_off, bg(icon))
        icon.performClick()
        // The icon's background switches to the "on" drawable once the download is complete.
        waitFor("download") { bg(icon) == R.drawable.caller_icon_download_on }
        assertTrue(file.readBytes().contentEquals(theme))
        // Themes of the root "1" go to the primary folder under the files dir's "data".
        assertEquals("data/319db9d128e3b3f9d2bfca3bd667e287", file.parentFile!!.run { "${parentFile!!.name}/$name" })
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.ring_view).visibility)

        row(0).findViewById<View>(R.id.llItemCallScreen).performClick()
        // A tap on a row opens CallScreenActivity with that bean's id as EXTRA_ITEM.
        assertEquals("101", shadowOf(app).nextStartedActivity.getStringExtra(CallScreenActivity.EXTRA_ITEM))
        // "Starlight"'s row recycled for the downloaded theme loses its update-dialog tap.
        list.adapter!!.onBindViewHolder(list.findViewHolderForAdapterPosition(2)!!, 0)
        row(2).findViewById<View>(R.id.iv_download).performClick()
        // No dialog at all has been shown by this point.
        assertNull(ShadowDialog.getLatestDialog())
        // Binding position 2 again restores "Starlight"'s own data before its tap.
        list.adapter!!.onBindViewHolder(list.findViewHolderForAdapterPosition(2)!!, 2)

        // "Starlight" needs version 2: its row and its download button open the update dialog.
        row(2).findViewById<View>(R.id.iv_download).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.raltara_dialog_title),
            dialog.findViewById<TextView>(R.id.call_flash_title).text.toString())
        // The unsupported theme is not downloaded; only the dialog appears.
        assertFalse(File(DownloadManager.getTaskKey(DownloadManager.getBean("103")!!)).exists())
    }

    /** Preview's Get downloads the theme, then Use sends an unpaid user to billing. */
    @Test
    fun previewGetDownloadsThenUseOpensBilling() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(CallScreenActivity::class.java,
            Intent(app, CallScreenActivity::class.java).putExtra(CallScreenActivity.EXTRA_ITEM, "102")).setup().get()
        val label = activity.findViewById<TextView>(R.id.tv_get)
        assertEquals("Ocean Wave", activity.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals(app.getString(R.string.preview_get), label.text.toString())

        activity.findViewById<View>(R.id.fl_bottom).performClick()
        // The label changes from Get to Use once the download has finished.
        waitFor("download") { label.text.toString() == app.getString(R.string.preview_use) }
        assertTrue(File(DownloadManager.getTaskKey(DownloadManager.getBean("102")!!)).readBytes().contentEquals(theme))
        // One second of looper time lets the crown's delayed update run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_crown).visibility)

        activity.findViewById<View>(R.id.fl_bottom).performClick()
        assertEquals(BillingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Opening billing leaves the preview open behind it.
        assertFalse(activity.isFinishing)
    }

    /** A ringing call opens the floating caller view; the call's end, answer and reject close it. */
    @Test
    @Config(shadows = [RecordingTelecomManager::class])
    fun ringingCallShowsTheWindowUntilItIsEndedAnsweredOrRejected() {
        ShadowChoreographer.setPaused(true)
        // The overlay permission plus RaltaRaManager.permissions let the call window be added.
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW, *RaltaRaManager.permissions)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Sets the phone's call state, then idles 100 ms so the app's listener reacts.
        fun callState(state: Int, number: String = "") {
            phone.setCallState(state, number)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        fun ring(number: String): View {
            callState(TelephonyManager.CALL_STATE_RINGING, number)
            // single() makes sure exactly one window is open for the ring.
            return wm.views.single().also {
                assertEquals(number, it.findViewById<TextView>(R.id.tv_phone).text.toString())
                // An overlay window: O and later reject other window types without a token.
                assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (it.layoutParams as WindowManager.LayoutParams).type)
            }
        }
        ring("555-0100")
        callState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(wm.views.isEmpty())

        RecordingTelecomManager.calls.clear()
        // Each button records its TelecomManager call and closes the window at once, before the
        // call state goes idle; the idle state then resets for the next ring.
        for ((button, call) in listOf(R.id.iv_call_on to "accept", R.id.iv_call_off to "end")) {
            ring("555-0123").findViewById<View>(button).performClick()
            assertEquals(call, RecordingTelecomManager.calls.removeAt(0))
            assertTrue(wm.views.isEmpty())
            callState(TelephonyManager.CALL_STATE_IDLE)
        }
        // Without the permission and the telephony binder, answer falls back to the headset-hook
        // key; with no shell "input" tool on this host it goes out as MEDIA_BUTTON broadcasts.
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS)
        // Makes the telephony service unavailable to service lookups.
        ShadowServiceManager.setServiceAvailability(Context.TELEPHONY_SERVICE, false)
        ring("555-0199").findViewById<View>(R.id.iv_call_on).performClick()
        // Any MEDIA_BUTTON broadcast among those sent counts.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == Intent.ACTION_MEDIA_BUTTON })
    }
}
