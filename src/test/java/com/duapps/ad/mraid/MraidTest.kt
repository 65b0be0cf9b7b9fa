/*
 * Robolectric tests of the MraidActivity interstitial flow: loading HTML into a preloaded web
 * view, showing it, closing it by touch and forwarding events through broadcasts. Recorder logs
 * one string per MraidInterstitialListener callback, loadHtml preloads a page under an id and
 * returns its web view, and finishPage calls the page-finished callback itself. Each check
 * compares recorded lists after idling the main looper.
 */
package com.duapps.ad.mraid

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.duapps.ad.AdData
import com.duapps.ad.AdRequest
import com.duapps.ad.MraidInterstitial
import com.duapps.ad.WebViewTracker
import com.duapps.ad.mraid.banner.utils.MraidCloseableLayout
import com.duapps.ad.mraid.interstitial.MraidActivity
import com.duapps.ad.mraid.interstitial.MraidBaseBroadcastReceiver
import com.duapps.ad.mraid.interstitial.MraidEventForwardingBroadcastReceiver
import org.junit.Assert.assertEquals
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
class MraidTest {

    private val app = RuntimeEnvironment.getApplication()

    private class Recorder : MraidInterstitial.MraidInterstitialListener {
        val events = mutableListOf<String>()
        override fun onLoaded() { events += "loaded" }
        override fun onFailed() { events += "failed" }
        override fun onShown() { events += "shown" }
        override fun onDismissed() { events += "dismissed" }
        override fun onClicked() { events += "clicked" }
    }

    private val html = "<html><body>ad</body></html>"

    /** Loads the page under the id and returns the preloaded web view (left in place for launch). */
    private fun loadHtml(listener: Recorder, id: Long) =
        MraidActivity.loadHtml(AdRequest(), app, listener, html, id, AdData()).let {
            // take fails the test with a NullPointerException when nothing was preloaded under the
            // id.
            WebViewTracker.take(id)!!.also { view -> WebViewTracker.track(id, AdRequest(), view) }
        }

    /** Robolectric's WebView never finishes a page: tell its client, as a real one would. */
    private fun finishPage(view: WebView) = shadowOf(view).webViewClient.onPageFinished(view, "fgh://fgh/")

    // A finished page reports loaded and cancels the load timeout; a page that never
    // finishes fails when the timeout fires.
    @Test
    fun loadHtmlReportsLoadedOrTimesOut() {
        val listener = Recorder()
        // The page finishes before any idling, so the 15 seconds that follow must not produce
        // failed.
        finishPage(loadHtml(listener, 7L))
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(listOf("loaded"), listener.events)

        val slow = Recorder()
        loadHtml(slow, 8L)
        // The timeout fires within these 15 seconds, and failed is the only event.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(listOf("failed"), slow.events)
    }

    // Launch shows MraidActivity with the preloaded page; a tap on the close button closes
    // it; the forwarding receiver reports show and dismiss for its own broadcast id only.
    @Test
    fun launchShowsAndCloseButtonCloses() {
        val mine = Recorder()
        val other = Recorder()
        // Receivers for ids 7 and 8 are registered, but only id 7 gets a page, launched below.
        MraidEventForwardingBroadcastReceiver(mine, 7L).register(app)
        MraidEventForwardingBroadcastReceiver(other, 8L).register(app)
        // mine is also the load listener, which is where its loaded entry comes from.
        val page = loadHtml(mine, 7L)
        finishPage(page)

        MraidActivity.launch(app, html, 7L)
        val intent = shadowOf(app).nextStartedActivity
        // setup and the idle that follows let the screen place the page and report shown.
        val controller = Robolectric.buildActivity(MraidActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        val activity = controller.get()
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as MraidCloseableLayout
        // The page sits one container deep inside the closeable layout.
        assertTrue(page.parent != null && (page.parent as ViewGroup).parent === layout)

        // The close area is worked out on draw; tap its middle (top right corner).
        layout.draw(Canvas(Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888)))
        // createBitmap above would throw on a zero size, so the layout already has its measured
        // width here.
        val x = layout.width - 10f
        val time = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // Down and up at the same point 50 ms apart make one tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        // The tap only finishes the activity; dismissed arrives after the teardown below.
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("loaded", "shown", "dismissed"), mine.events)
        assertTrue(other.events.isEmpty())

        // Each action maps to its own callback; the dismissed receiver has unregistered itself.
        for (action in listOf("fail", "show", "click", "dismiss")) {
            // Sent in the same order as the expected list, so the assertion also checks delivery
            // order.
            MraidBaseBroadcastReceiver.broadcastAction(app, 8L, "com.duapps.action.interstitial.$action")
        }
        MraidBaseBroadcastReceiver.broadcastAction(app, 7L, "com.duapps.action.interstitial.show")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("failed", "shown", "clicked", "dismissed"), other.events)
        assertEquals(listOf("loaded", "shown", "dismissed"), mine.events)
    }
}
