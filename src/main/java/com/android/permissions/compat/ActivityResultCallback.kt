/*
 * Callback through which PermissionHandler's default onActivityResult forwards all three result
 * values unchanged.
 */
package com.android.permissions.compat

import android.content.Intent

/** Receives an activity result that PermissionHandler.onActivityResult hands on. */
interface ActivityResultCallback {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
