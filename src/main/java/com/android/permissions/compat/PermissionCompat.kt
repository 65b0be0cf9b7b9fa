/*
 * Implements PermissionHandler on top of EasyPermissions, picking the matching EasyPermissions
 * overload from the host's runtime type, Activity or Fragment. Request results come back through
 * onPermissionsResult, which wraps the caller's callbacks in a PermissionResultAdapter so
 * EasyPermissions reports granted, denied and raw results to them.
 */
package com.android.permissions.compat

import android.app.Activity
import androidx.fragment.app.Fragment
import android.content.Context
import android.content.Intent
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class PermissionCompat: PermissionHandler {
    override fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        EasyPermissions.hasPermissions(context, *permissions)


    /**
     * context must be an Activity or a Fragment. Any other object matches no branch, so no request
     * is made and nothing is reported.
     */
    override fun requestPermissions(
        context: Any,
        rationale: String,
        requestCode: Int,
        vararg perms: String
    ) {
        when (context) {
            is Activity -> EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
            is Fragment -> EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
            is androidx.fragment.app.Fragment -> EasyPermissions.requestPermissions(context, rationale, requestCode, *perms)
        }
    }

    /**
     * Returns false for any host that is neither an Activity nor a Fragment, rather than failing.
     */
    override fun somePermissionPermanentlyDenied(context: Any, vararg deniedPermissions: String) = when(context){
        is Activity -> EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        is Fragment -> EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        is androidx.fragment.app.Fragment -> EasyPermissions.somePermissionPermanentlyDenied(context, deniedPermissions.asList())
        else -> false
    }

    /**
     * Unlike the other methods, an unsupported host here throws IllegalStateException instead of
     * being ignored.
     */
    override fun openAppSettings(context: Any) {
        val builder = when(context){
            is Activity -> AppSettingsDialog.Builder(context)
            is Fragment -> AppSettingsDialog.Builder(context)
            is androidx.fragment.app.Fragment -> AppSettingsDialog.Builder(context)
            else -> throw IllegalStateException("Unknown object: $context")
        }
        builder.build().show()
    }

    override fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        callbacks: PermissionCallbacks?
    ) {
        // Pass the arrays the host received for requestCode. A null callbacks is allowed, and the
        // adapter then drops every event.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            PermissionResultAdapter(callbacks)
        )
    }


    /**
     * Forwards unchanged to the default implementation declared in PermissionHandler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ActivityResultCallback?) = super.onActivityResult(requestCode, resultCode, intent, callback)
}
