/*
 * Keeps the process-wide application instance in its companion, so code without a context can
 * reach one, and tracks the resumed activity through a weak reference. The instance is stored in
 * attachBaseContext, and every context getter fails until then.
 */
package com.torreza

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.BuildUtils
import com.raltara.RaltaRaManager
import java.lang.ref.WeakReference

/**
 * The manifest's application. It sets up the long-lived parts: the base library's context holder,
 * the app prefs and the call-flash config.
 */
class AppApplication : Application() {

    @Volatile
    private var flashOn = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set up before onCreate: manifest receivers may be created first and read the context.
        app = this
        AppContextHolder.init(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after attachBaseContext, so the prefs it opens can reach the context through
        // ActivityTracker.
        AppPrefs.FeatureGate.init()
        RaltaRaManager.init(BuildUtils.isDebug())
    }

    fun setFlashOn(on: Boolean) {
        flashOn = on
    }

    /** Runs work on the main thread after a delay. */
    class UiExecutor {
        private val handler = Handler(Looper.getMainLooper())

        fun runDelayed(runnable: Runnable, delayMillis: Long) {
            handler.postDelayed(runnable, delayMillis)
        }
    }

    companion object ActivityTracker {
        private var app: AppApplication? = null
        /**
         * Weak so a finished activity can be collected; once it is, getCurrentActivity falls back
         * to the application.
         */
        private var resumed: WeakReference<Activity>? = null

        @JvmField
        val uiExecutor = UiExecutor()

        val context: Context
            get() = app!!

        fun appContext(): Context = context

        @JvmStatic
        fun getAppContext(): Context = context

        @JvmStatic
        fun getInstance(): AppApplication = app!!

        /** The resumed activity, or the application context while none is resumed. */
        fun getCurrentActivity(): Context = resumed?.get() ?: context

        fun onResumed(activity: Activity) {
            resumed = WeakReference(activity)
        }

        fun onPaused(activity: Activity) {
            // Only a pause from the stored activity clears it, so a late pause from another
            // activity leaves the current entry in place.
            if (resumed?.get() === activity) resumed = null
        }
    }
}
