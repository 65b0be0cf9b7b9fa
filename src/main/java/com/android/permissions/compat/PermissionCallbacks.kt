/*
 * Listener for permission results: the granted and denied lists for a request code, plus the raw
 * permission and grant arrays.
 */
package com.android.permissions.compat

/** Results of a permission request, as PermissionResultAdapter hands them on. */
interface PermissionCallbacks {
    fun onPermissionsGranted(requestCode: Int, perms: List<String>)

    fun onPermissionsDenied(requestCode: Int, perms: List<String>)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
