/*
 * Wraps the shared Firebase Remote Config instance so callers can apply settings, set default
 * values, fetch, and then read strings. applySettings also sets a debug flag, and while that flag
 * is on every internal message goes to Log.e. fetch reports the result of its asynchronous task
 * through an optional FetchCallback, calling exactly one of onSuccess, onCanceled or onFailure.
 * The instance is created lazily on first use, so applySettings should run before fetch if the
 * interval and timeout are to apply to it.
 */
package com.raltara.firebase

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.concurrent.TimeUnit

object RemoteConfigHelper {
    private val TAG = RemoteConfigHelper::class.java.name

    /**
     * Only applySettings sets this; while it is false, log prints nothing.
     */
    private var debugMode = false

    private fun log(msg: String) {
        if (debugMode)
            Log.e(TAG, msg)
    }

    fun applySettings(settings: RemoteConfigSettings) {
        debugMode = settings.debugMode
        val setting =
            FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(settings.debugMode)
                .setMinimumFetchIntervalInSeconds(settings.minimumFetchIntervalInSeconds)
                .setFetchTimeoutInSeconds(settings.fetchTimeoutInSeconds)
                .build()
        // The returned task is not awaited here.
        firebaseRemoteConfig.setConfigSettingsAsync(setting)
    }

    /**
     * When defined is true, the asynchronous setter is used and its task is not awaited; otherwise
     * the plain setDefaults call is used.
     */
    fun setDefaults(defaults: Map<String, Any>, defined: Boolean = false) {
        if (defined) {
            firebaseRemoteConfig.setDefaultsAsync(defaults)
        } else {
            firebaseRemoteConfig.setDefaults(defaults)
        }
    }

    /**
     * Fetches the remote values. With [activateNow] they are activated right away,
     * otherwise they are only fetched, honouring [minimumFetchIntervalInSeconds] when given.
     */
    fun fetch(activateNow: Boolean = true, minimumFetchIntervalInSeconds: Long? = null, callback: FetchCallback? = null) {
        log("start fetch")
        val task = try {
            // activateNow takes precedence, so the interval argument only counts when activateNow
            // is false; with neither, the minimum interval configured on the instance governs the
            // fetch.
            when {
                activateNow -> firebaseRemoteConfig.fetchAndActivate()
                minimumFetchIntervalInSeconds != null -> firebaseRemoteConfig.fetch(minimumFetchIntervalInSeconds)
                else -> firebaseRemoteConfig.fetch()
            }
        } catch (ex: Exception) {
            // A synchronous throw is reported as a failure and no listener is attached, so the
            // callback still fires only once.
            callback?.onFailure(ex.message ?: "fetch unknown")
            return
        }
        task
            .addOnCompleteListener { task ->
                log("complete")
                if (task.isSuccessful) {
                    log("success")
                    callback?.onSuccess()
                } else if (task.isCanceled) {
                    log("canceled")
                    callback?.onCanceled()
                } else {
                    val exception = task.exception
                    if (exception != null) {
                        // The cause's message comes first, then the exception's own message, and
                        // "unknown" if neither has one.
                        val msg = exception.cause?.message ?: exception.message ?: "unknown"
                        log("failure : $msg")
                        callback?.onFailure(msg)
                    } else {
                        log("complete")
                        callback?.onFailure("not isSuccessful")
                    }
                }
            }
            .addOnCanceledListener {
            }
            .addOnFailureListener {
            }.addOnSuccessListener {
            }
    }

    fun getString(key: String): String {
        return firebaseRemoteConfig.getString(key)
    }

    /**
     * Created on the first call to any method above that touches it, not when the object loads.
     */
    private val firebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    /**
     * Defaults are debug off, a 12-hour minimum fetch interval (43200 seconds) and a 5-second
     * fetch timeout.
     */
    data class RemoteConfigSettings(
        val debugMode: Boolean = false,
        val minimumFetchIntervalInSeconds: Long = TimeUnit.HOURS.toSeconds(12),
        val fetchTimeoutInSeconds: Long = 5
    )

    class DefaultsBuilder {
        private val defaults = mutableMapOf<String, Any>()
        fun put(key: String, value: String) = apply {
            defaults[key] = value
        }

        /**
         * Returns the builder's own map rather than a copy, so later put calls also show up in a
         * map already handed out.
         */
        fun getDefaults() = defaults
    }

    interface FetchCallback {
        fun onSuccess()
        fun onCanceled()
        fun onFailure(message: String)
    }
}
