/*
 * Bridges EasyPermissions.PermissionCallbacks to the app's own PermissionCallbacks and forwards
 * each of the three events with its arguments unchanged. When it is built with null, it accepts
 * every event and does nothing.
 */
package com.android.permissions.compat

import pub.devrel.easypermissions.EasyPermissions

class PermissionResultAdapter(private val callbacks: PermissionCallbacks?) : EasyPermissions.PermissionCallbacks {

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        callbacks?.onPermissionsGranted( requestCode, perms)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        callbacks?.onPermissionsDenied(requestCode, perms)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
       callbacks?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
