/*
 * Checks whether every permission in an array is currently granted to a context.
 */
package app.chat

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecker {
    private fun hasPermission(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true for an empty array, because all() is vacuously true; stops at the first
     * permission that is not granted.
     */
    @JvmStatic
    fun hasAllPermissions(context: Context, permissions: Array<String>) =
        permissions.all { hasPermission(context, it) }
}
