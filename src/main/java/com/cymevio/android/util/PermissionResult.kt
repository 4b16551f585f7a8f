package com.cymevio.android.util

/**
 * Sealed class representing the result of a permission request
 */
sealed class PermissionResult {
    /** All requested permissions have been granted */
    data object Granted : PermissionResult()

    /** Some permissions were denied */
    data class Denied(
        val deniedPermissions: List<String>,
        val permanentlyDenied: Boolean
    ) : PermissionResult()
}
