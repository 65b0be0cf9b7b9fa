package com.android.permissions.compat

import pub.devrel.easypermissions.EasyPermissions

/**
 * Bridges EasyPermissions results to the app's own PermissionCallbacks; when callbacks is null,
 * every method does nothing.
 */
class PermissionResultAdapter(private val callbacks: PermissionCallbacks?) : EasyPermissions.PermissionCallbacks {

    override fun w(requestCode: Int, perms: MutableList<String>) {
        callbacks?.onGranted( requestCode, perms)
    }

    override fun B(requestCode: Int, perms: MutableList<String>) {
        callbacks?.onDenied(requestCode, perms)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
       callbacks?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
