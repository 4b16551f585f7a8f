package com.cymevio.android.util

/**
 * Data class for permission rationale handling
 */
data class PermissionRationaleState(
    val isGranted: Boolean = false,
    val shouldShowRationale: Boolean = false,
    val isPermanentlyDenied: Boolean = false
)
