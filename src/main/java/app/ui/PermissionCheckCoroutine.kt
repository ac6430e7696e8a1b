/*
 * Suspending wrapper that asks PermissionHelper whether some permissions are granted.
 */
package app.ui

import android.content.Context
import helper.PermissionHelper

internal suspend fun hasSomePermissions(context: Context): Boolean {
    return PermissionHelper.hasSomePermissions(context)
}
