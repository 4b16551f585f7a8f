package com.cymevio.android.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Utility class for managing call permissions
 */
object PermissionUtils {

    /**
     * List of required permissions for audio-only calls
     */
    val audioCallPermissions: Array<String>
        get() = arrayOf(
            Manifest.permission.RECORD_AUDIO
        )

    /**
     * List of required permissions for video calls
     */
    val videoCallPermissions: Array<String>
        get() = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )

    /**
     * List of Bluetooth permissions for Android 12+ (API 31+)
     */
    val bluetoothPermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Before API 31 Bluetooth connect needs no runtime request, so the array is empty and
            // adds nothing when combined.
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }

    /**
     * List of notification permissions for Android 13+ (API 33+)
     */
    val notificationPermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below API 33 posting notifications needs no runtime request, so nothing is listed.
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }

    /**
     * List of all permissions needed for video calling with Bluetooth support
     */
    val allCallPermissions: Array<String>
        get() = (videoCallPermissions + bluetoothPermissions).distinct().toTypedArray()

    /**
     * Check if microphone permission is granted
     */
    fun hasMicrophonePermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Check if camera permission is granted
     */
    fun hasCameraPermission(context: Context): Boolean {
        return hasPermission(context, Manifest.permission.CAMERA)
    }

    /**
     * Check if Bluetooth connect permission is granted (Android 12+)
     */
    fun hasBluetoothPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Reports true below API 31, matching the empty bluetoothPermissions list.
            true
        }
    }

    /**
     * Check if notification permission is granted (Android 13+)
     */
    fun hasNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Reports true below API 33, matching the empty notificationPermissions list.
            true
        }
    }

    /**
     * Check if all audio-only call permissions are granted
     */
    fun hasAudioCallPermissions(context: Context): Boolean {
        return hasMicrophonePermission(context)
    }

    /**
     * Check if all video call permissions are granted
     */
    fun hasVideoCallPermissions(context: Context): Boolean {
        return hasCameraPermission(context) && hasMicrophonePermission(context)
    }

    /**
     * Check if all permissions for video calling with Bluetooth are granted
     */
    fun hasAllCallPermissions(context: Context): Boolean {
        // Mirrors allCallPermissions: the notification permission is not part of this check.
        return hasVideoCallPermissions(context) && hasBluetoothPermission(context)
    }

    /**
     * Get a list of permissions that are not granted
     */
    fun getMissingPermissions(context: Context, permissions: Array<String>): List<String> {
        // Keeps input order and duplicates; an empty input gives an empty list.
        return permissions.filter { !hasPermission(context, it) }
    }

    /**
     * Check if a specific permission is granted
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check if we should show rationale for any permission
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean {
        // False for an empty array. The platform also returns false before the first request and
        // after a permanent denial, so false alone does not tell which.
        return permissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }
}
