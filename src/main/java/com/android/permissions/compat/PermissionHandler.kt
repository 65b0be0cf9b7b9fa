/*
 * Defines the permission operations the app calls through one interface: checking, requesting with
 * a rationale under a request code, detecting permanent denial, opening app settings and routing
 * results. Implementations supply everything except onActivityResult, whose default only forwards
 * to the optional callback.
 */
package com.android.permissions.compat

import android.content.Context
import android.content.Intent

/**
 * Runtime permission operations. Hosts are passed as Any: an Activity, a platform Fragment or an
 * AndroidX Fragment.
 */
interface PermissionHandler {
    fun hasPermissions(context: Context, vararg permissions: String): Boolean

    fun requestPermissions(context: Any, rationale: String, requestCode: Int, vararg perms: String)

    fun somePermissionPermanentlyDenied(context: Any, vararg deniedPermissions: String): Boolean

    fun openAppSettings(context: Any)

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, callbacks: PermissionCallbacks?)

    /** Hands the result on to the callback, if one is given. */
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ActivityResultCallback?) {
        callback?.onActivityResult(requestCode, resultCode, intent)
    }
}
