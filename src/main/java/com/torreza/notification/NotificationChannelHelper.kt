/*
 * Returns a notification channel id after creating that channel on API 26 and later; older
 * versions get the id back untouched.
 */
package com.torreza.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.android.absbase.AppContextHolder

/** Creates the app's notification channels on first use (API 26+). */
object NotificationChannelHelper {
    fun getImportanceMin(): Int = NotificationManagerCompat.IMPORTANCE_MIN

    /** Returns [id] after making sure its channel exists with [importance]. */
    fun getChannelId(id: String, importance: Int): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = AppContextHolder.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(id) == null) {
                // The channel's visible name is its id. A channel that already exists is left
                // alone, so a different importance passed later has no effect.
                manager.createNotificationChannel(NotificationChannel(id, id, importance))
            }
        }
        return id
    }
}
