/*
 * Builds and refreshes the permission-check dialog, sends its rows to system settings pages, and
 * shows a floating incoming-call window. createPermissionDialog wires each row to a listener that
 * opens a settings screen and, one second later, shows a guide dialog on the app context.
 * refreshDialogState reapplies the same enabled and visibility rules to an existing dialog.
 * showCallInWindow picks a window type from the context and API level, adds a CallInView, and
 * removes it when any of its actions fires.
 */
package com.torreza.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.ThreadUtils
import com.raltara.device.PermissionUtils
import com.torreza.R
import com.torreza.ui.widget.CallInView
import com.torreza.ui.widget.GuideSettingsDialog

/**
 * The class to help to display permission dialog
 */
object PermissionDialogUtils {

    fun createPermissionDialog(context: Context): AlertDialog {
        val dialog = AlertDialog.Builder(context, R.style.Dialog_Theme).setCancelable(true).create()
        // The content view is set after show, so the lookups below run against the permission
        // layout inside a dialog that is already displayed.
        dialog.show()
        dialog.setContentView(R.layout.dialog_check_permission)
        // The screen texts follow hasOverlayPermission directly, while the call texts follow the
        // negation of isFlashlightListenerEnabled. Each lookup is null-safe, so a missing id is
        // skipped.
        dialog.findViewById<TextView?>(R.id.tv_screen_top)?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        dialog.findViewById<TextView?>(R.id.tv_screen_bottom)?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        dialog.findViewById<TextView?>(R.id.tv_call_top)?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        dialog.findViewById<TextView?>(R.id.tv_call_bottom)?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        val screenLayout = dialog.findViewById<RelativeLayout?>(R.id.ll_screen)
        screenLayout?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        screenLayout?.setOnClickListener(ScreenClickListener(context))
        val callLayout = dialog.findViewById<RelativeLayout?>(R.id.ll_call)
        callLayout?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        callLayout?.setOnClickListener(CallClickListener(context))
        dialog.findViewById<ImageView?>(R.id.iv_close)?.setOnClickListener(DismissClickListener(dialog))
        // iv_selected is hidden once overlay permission is granted and shown otherwise.
        // iv_selected2 is hidden while the listener is not enabled and shown when it is.
        dialog.findViewById<ImageView?>(R.id.iv_selected)?.visibility =
                if (PermissionUtils.hasOverlayPermission(context)) View.GONE else View.VISIBLE
        dialog.findViewById<ImageView?>(R.id.iv_selected2)?.visibility =
                if (!PermissionUtils.isFlashlightListenerEnabled()) View.GONE else View.VISIBLE
        return dialog
    }

    /**
     * Reads both permission states again and applies the same enabled and visibility rules as
     * createPermissionDialog, so the two methods must change together. Click listeners are not
     * rebound here.
     */
    fun refreshDialogState(dialog: AlertDialog, context: Context) {
        dialog.findViewById<TextView?>(R.id.tv_screen_top)?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        dialog.findViewById<TextView?>(R.id.tv_screen_bottom)?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        dialog.findViewById<TextView?>(R.id.tv_call_top)?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        dialog.findViewById<TextView?>(R.id.tv_call_bottom)?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        dialog.findViewById<RelativeLayout?>(R.id.ll_screen)?.isEnabled = PermissionUtils.hasOverlayPermission(context)
        dialog.findViewById<RelativeLayout?>(R.id.ll_call)?.isEnabled = !PermissionUtils.isFlashlightListenerEnabled()
        dialog.findViewById<ImageView?>(R.id.iv_selected)?.visibility =
                if (PermissionUtils.hasOverlayPermission(context)) View.GONE else View.VISIBLE
        dialog.findViewById<ImageView?>(R.id.iv_selected2)?.visibility =
                if (!PermissionUtils.isFlashlightListenerEnabled()) View.GONE else View.VISIBLE
    }

    /**
     * Each call creates and shows a new GuideSettingsDialog, and nothing keeps track of earlier
     * instances.
     */
    fun showTipDialog(context: Context) {
        val guideSettingsDialog = GuideSettingsDialog(context)
        guideSettingsDialog.show()
    }


    /**
     * Adds a floating window showing the caller view. The window type depends on whether the
     * context is an Activity and on the API level. For other contexts on O and later, only the last
     * branch applies.
     * An Activity's own window manager gives its application window the token it needs.
     */
    fun showCallInWindow(context: Context, comingNum: String) {
        val wm = (if (context is Activity) context else AppContextHolder.getAppContext()).getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val wmParams = WindowManager.LayoutParams()
        wmParams.format = PixelFormat.RGBA_8888
        // Example: a non-Activity context on API 24 gets TYPE_PHONE if the manufacturer matches
        // the named one and TYPE_TOAST otherwise. API 25 gets TYPE_PHONE, and API 26 gets
        // TYPE_APPLICATION_OVERLAY.
        if (context is Activity) {
            wmParams.type = LayoutParams.TYPE_APPLICATION
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            wmParams.type = LayoutParams.TYPE_PHONE
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            if ("Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)) {
                wmParams.type = LayoutParams.TYPE_PHONE
            } else {
                wmParams.type = LayoutParams.TYPE_TOAST
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            wmParams.type = LayoutParams.TYPE_PHONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // These flags pass touches outside the window to the windows behind it, keep key focus
        // away from it, lay it out against the full screen, and show it over the lock screen.
        wmParams.flags = (
				LayoutParams.FLAG_NOT_TOUCH_MODAL
				or LayoutParams.FLAG_NOT_FOCUSABLE
				or LayoutParams.FLAG_LAYOUT_IN_SCREEN
				or LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        // callInView is a nullable var captured by the listener. The first action removes the view
        // and sets the var to null, so later callbacks find null and skip a second
        // removeViewImmediate.
        var callInView: CallInView? = CallInView(context, null, comingNum)
        callInView?.let {
            // Every action closes the floating call window
            it.setOnCallClickListener(object : CallInView.CallActionListener {
                override fun onCallOn() {
                    if (callInView != null) {
                        wm.removeViewImmediate(callInView)
                        callInView = null
                    }
                }

                override fun onCallOff() {
                    if (callInView != null) {
                        wm.removeViewImmediate(callInView)
                        callInView = null
                    }
                }

                override fun onClose() {
                    if (callInView != null) {
                        wm.removeViewImmediate(callInView)
                        callInView = null
                    }
                }

            })
        }
        // The view is added last with the params built above. It stays until one of the three
        // actions removes it.
        wm.addView(callInView, wmParams)
    }

    /**
     * Opens permission settings from the stored context, then queues the guide dialog 1000 ms
     * later on the app context rather than the stored one.
     */
    private class ScreenClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(v: View?) {
            PermissionUtils.openPermissionSettings(context)
            ThreadUtils.runDelayed({
                PermissionDialogUtils.showTipDialog(AppContextHolder.getAppContext())
            }, 1000L)
        }
    }

    /**
     * Uses the same delay and guide dialog as ScreenClickListener but opens notification settings.
     */
    private class CallClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(v: View?) {
            PermissionUtils.openNotificationSettings(context)
            ThreadUtils.runDelayed({
                PermissionDialogUtils.showTipDialog(AppContextHolder.getAppContext())
            }, 1000L)
        }
    }

    /**
     * Keeps the dialog it closes. createPermissionDialog binds it to the close icon.
     */
    private class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }
}
