/*
 * Dialog fragment that sends the user to the notification-listener settings and closes itself on
 * return. The positive button's click is rebound after show, openListenerSettings marks that
 * settings were opened, and onResume dismisses once that mark is set. Every way of closing ends in
 * onDismiss, which tells the listener once.
 */
package com.torreza.notification

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.torreza.R

/**
 * Explains notification access and opens the notification-listener settings. It closes when the
 * user comes back from there (or cancels), and then tells its DismissListener.
 */
class NotificationConfirmDialog : DialogFragment() {

    interface DismissListener {
        fun onDismiss()
    }

    class Builder {
        fun build(): NotificationConfirmDialog = NotificationConfirmDialog()
    }

    /**
     * Held only in this instance and not in saved state, so a fragment the system recreates starts
     * without one.
     */
    private var dismissListener: DismissListener? = null
    private var settingsOpened = false

    fun setDismissListener(listener: DismissListener?) {
        dismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.notify_access_title)
            .setMessage(R.string.notify_access_message)
            .setPositiveButton(R.string.notify_access_open, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // The positive button keeps the dialog open until the user returns from the settings.
        dialog.setOnShowListener {
            // getButton returns null until the dialog is shown; a listener set here replaces the
            // one that would dismiss on click.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { openListenerSettings() }
        }
        return dialog
    }

    private fun openListenerSettings() {
        try {
            startActivity(Intent(ACTION_LISTENER_SETTINGS))
            // Set only after startActivity succeeds; with no settings screen the dialog closes at
            // once instead.
            settingsOpened = true
        } catch (e: ActivityNotFoundException) {
            dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        if (settingsOpened) dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss()
        dismissListener = null
    }

    companion object {
        private const val ACTION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"

        fun builder(): Builder = Builder()
    }
}
