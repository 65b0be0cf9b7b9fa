/*
 * Reads and writes the system accelerometer-rotation setting. setAutoRotationEnabled first
 * compares the wanted state with isAutoRotationEnabled, so it writes only when the state changes.
 * If the app cannot write settings, the call shows a toast and opens the system screen where the
 * user can grant access, and the setting stays as it was. Errors from the settings provider are
 * printed and swallowed, so callers get false or no change instead of an exception.
 */
package com.torreza.desktopwidget.bluetooth

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.android.absbase.AppContextHolder
import com.android.absbase.utils.ToastHelper
import com.android.permissions.compat.PermissionsCompat
import com.torreza.AppApplication
import com.torreza.R

/** 系统设置自动旋转助手类 */
class AutoRotationHelper {
    /** 自动旋转是否开启 */
    fun isAutoRotationEnabled(): Boolean {
        // A stored value of 1 means on. Any other value, or a failed lookup such as a missing
        // setting, gives false.
        try {
            return Settings.System.getInt(
                AppApplication.ActivityTracker.context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION
            ) == 1
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /** 开启/关闭自动旋转 */
    fun setAutoRotationEnabled(enable: Boolean) {
        // Returning early avoids a permission prompt when nothing would change, for example
        // enable=true while the stored value is already 1.
        if (isAutoRotationEnabled() == enable) return
        try {
            // From API 23 (M) the WRITE_SETTINGS grant is checked with canWrite; older levels go
            // through the permissions helper.
            val hasPermission =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Settings.System.canWrite(AppContextHolder.getContext())
                } else PermissionsCompat.getInstance()
                    .hasPermissions(
                        AppContextHolder.getContext(),
                        Manifest.permission.WRITE_SETTINGS
                    )
            if (hasPermission) {
                Settings.System.putInt(
                    AppApplication.ActivityTracker.context.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION, if (enable) 1 else 0
                )
            } else {
                val tips =
                    AppContextHolder.getContext().getString(R.string.tips_system_setting_permission)
                ToastHelper.show(tips)
                // The request is not awaited, so the caller must call setAutoRotationEnabled again
                // after the user grants access.
                requestWriteSettingsPermission()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun requestWriteSettingsPermission() {
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ACTION_MANAGE_WRITE_SETTINGS uses the package URI set below to open this app's
                // own toggle. Before M, the app details page is shown instead.
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            }
        // NEW_TASK is needed because the context used to start the activity may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.fromParts("package", AppContextHolder.getPackageName(), null)
        AppContextHolder.getContext().startActivity(intent)
    }
}
