/*
 * Wraps each ad network behind one lifecycle: the unit is set, then load runs the subclass's
 * onLoad, and the subclass reports results through the notify methods. Those are queued on a
 * main-looper Handler, so listeners run on the main thread whatever thread the network calls from.
 * destroy empties that queue.
 */
package com.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Base of the ad-network adapters: load()/destroy() run the adapter's onLoad/onDestroy hooks, and
 * the notify calls hand the adapter's events to its listener on the main thread.
 */
abstract class BaseAd {

    /** Receives an adapter's events (AdHolder in the app). */
    interface Listener {
        fun onLoaded(ad: BaseAd)
        fun onFailed(error: String)
        fun onShown()
        fun onDismissed()
        fun onClicked()
        fun onCallFail()
    }

    /**
     * Set before load; after destroy it is null, so any event still run afterwards has no effect.
     */
    var listener: Listener? = null

    /**
     * Only the default getUnitId reads this; a subclass that overrides getUnitId may ignore what
     * setUnitId stored.
     */
    private var unit: String? = null

    private val handler = Handler(Looper.getMainLooper())

    open fun getUnitId(): String? = unit

    open fun setUnitId(unitId: String) {
        unit = unitId
    }

    fun load() {
        logEvent(getUnitId(), "load")
        onLoad()
    }

    /** Tears the adapter down; events still pending are dropped. */
    fun destroy() {
        // onDestroy runs first, so anything it posts is also removed by the queue clear that
        // follows.
        onDestroy(getUnitId())
        listener = null
        handler.removeCallbacksAndMessages(null)
    }

    protected abstract fun onLoad()

    protected abstract fun onDestroy(unit: Any?)

    abstract fun getAdType(): Int

    // Events are posted, so a listener never hears of a load before load() has returned.
    protected fun notifyLoaded(ad: BaseAd) = post(Runnable { listener?.onLoaded(ad) })

    protected fun notifyFailed(error: String) {
        logError(getUnitId(), "load failed: $error")
        post(Runnable { listener?.onFailed(error) })
    }

    protected fun notifyShown() = post(Runnable { listener?.onShown() })

    protected fun notifyDismissed() = post(Runnable { listener?.onDismissed() })

    protected fun notifyClicked() = post(Runnable { listener?.onClicked() })

    protected fun notifyCallFail() = post(Runnable { listener?.onCallFail() })

    fun logEvent(unitId: String?, event: String) {
        Log.d(TAG, "${javaClass.simpleName}[$unitId] $event")
    }

    fun logError(unitId: String?, error: String) {
        Log.w(TAG, "${javaClass.simpleName}[$unitId] $error")
    }

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    /** Runs the call when the context can still show something; otherwise the call fails. */
    fun runWithContext(context: Context?, runnable: Runnable) {
        if (context == null || (context is Activity && context.isFinishing)) {
            logError(getUnitId(), "no context to show with")
            // Posted like the other events; AdHolder passes it on to callers as onFailed with a
            // fixed message.
            notifyCallFail()
            return
        }
        runnable.run()
    }

    private companion object {
        const val TAG = "BaseAd"
    }
}
