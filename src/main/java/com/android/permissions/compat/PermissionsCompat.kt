/*
 * Gives callers either one shared handler, created lazily on the first getInstance, or a fresh one
 * on every newHelper call.
 */
package com.android.permissions.compat

/** Hands out the PermissionHandler the app uses. */
class PermissionsCompat {
    companion object {
        private val shared: PermissionHandler by lazy { PermissionCompat() }

        fun newHelper(): PermissionHandler = PermissionCompat()

        fun getInstance(): PermissionHandler = shared
    }
}
