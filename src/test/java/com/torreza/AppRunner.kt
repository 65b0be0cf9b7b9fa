/*
 * Drives a manual launch of the app under Robolectric and prints each screen's visible texts.
 * start resolves the launcher intent and launches it through launch. If that screen has the
 * consent controls it clicks them, then idles six seconds of main-looper time so the splash can
 * move on, and finally launches whichever activity the first screen started. texts walks the view
 * tree depth first and keeps only the non-blank texts of shown TextViews.
 */
package com.torreza

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as a user does: the manifest's launcher activity under the real AppApplication.
 * On a first launch it ticks and accepts the privacy consent, lets the splash go on, and prints
 * each screen that shows with its visible texts. Not part of the test suite; run it with
 * `mvn -q test -Dtest=AppRunner`.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = launch(intent)
        // findViewById gives null when the layout has no checkbox, so the consent clicks run only
        // when it is present, and the accept button is then required.
        activity.findViewById<View?>(R.id.iv_check_privacy)?.let {
            it.performClick()
            activity.findViewById<View>(R.id.btn_privacy_check)!!.performClick()
        }
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS)
        // If the first screen started nothing, the run ends after printing it.
        intent = shadowOf(activity).nextStartedActivity ?: return
        activity = launch(intent)
        shadowOf(activity).nextStartedActivity
    }

    private fun launch(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        ShadowLooper.idleMainLooper()
        println("Screen: ${type.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        return activity
    }

    /**
     * A hidden view drops its whole subtree, and buttons count as TextViews here, so their labels
     * are printed too.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
