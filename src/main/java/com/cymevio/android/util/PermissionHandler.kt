package com.cymevio.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Represents the current state of a permission
 */
data class PermissionState(
    val isGranted: Boolean,
    val isDenied: Boolean = false,
    val shouldShowRationale: Boolean = false
)

/**
 * Compose utility for requesting a single permission
 * @param permission The permission to request
 * @param onPermissionResult Callback when permission result is received
 * @return Pair of PermissionState and a function to request the permission
 */
@Composable
fun rememberPermissionState(
    permission: String,
    onPermissionResult: (Boolean) -> Unit = {}
): Pair<PermissionState, () -> Unit> {
    val context = LocalContext.current
    
    // Granted status is read only on first composition; after that, only the launcher result
    // updates it, so changes made elsewhere (e.g. in app settings) are not picked up here.
    var permissionState by remember {
        mutableStateOf(
            PermissionState(
                isGranted = PermissionUtils.hasPermission(context, permission)
            )
        )
    }
    
    // shouldShowRationale flips on each denial: the first denial sets it true, a second
    // consecutive denial sets it false, and a grant always clears it.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted ->
            permissionState = permissionState.copy(
                isGranted = isGranted,
                shouldShowRationale = !isGranted && !permissionState.shouldShowRationale
            )
            onPermissionResult(isGranted)
        }
    )
    
    // Remembered without keys, so the lambda keeps the first launcher and permission for the
    // composable's lifetime.
    val requestPermission = remember {
        {
            launcher.launch(permission)
        }
    }
    
    return Pair(permissionState, requestPermission)
}

/**
 * Compose utility for requesting multiple permissions
 * @param permissions Array of permissions to request
 * @param onPermissionsResult Callback when permissions result is received
 * @return Pair of PermissionState and a function to request the permissions
 */
@Composable
fun rememberMultiplePermissionsState(
    permissions: Array<String>,
    onPermissionsResult: (Map<String, Boolean>) -> Unit = {}
): Pair<PermissionState, () -> Unit> {
    val context = LocalContext.current
    
    var permissionState by remember {
        mutableStateOf(
            PermissionState(
                isGranted = permissions.all { PermissionUtils.hasPermission(context, it) }
            )
        )
    }
    
    // With an empty result map, allGranted is true and anyDenied is false. Likewise, an empty
    // permissions array starts as granted.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { results ->
            val allGranted = results.values.all { it }
            val anyDenied = results.values.any { !it }
            
            permissionState = permissionState.copy(
                isGranted = allGranted,
                shouldShowRationale = anyDenied && !permissionState.shouldShowRationale
            )
            onPermissionsResult(results)
        }
    )
    
    val requestPermissions = remember {
        {
            launcher.launch(permissions)
        }
    }
    
    return Pair(permissionState, requestPermissions)
}

/**
 * Compose utility specifically for audio call permissions
 * @param onResult Callback when all permissions result is received
 * @return Pair of PermissionState and a function to request audio call permissions
 */
@Composable
fun rememberAudioCallPermissionState(
    onResult: (Boolean) -> Unit = {}
): Pair<PermissionState, () -> Unit> {
    // The per-permission map is reduced to one flag. An empty result map reports true.
    return rememberMultiplePermissionsState(
        permissions = PermissionUtils.audioCallPermissions,
        onPermissionsResult = { results ->
            val allGranted = results.values.all { it }
            onResult(allGranted)
        }
    )
}

/**
 * Compose utility specifically for video call permissions
 * @param onResult Callback when all permissions result is received
 * @return Pair of PermissionState and a function to request video call permissions
 */
@Composable
fun rememberVideoCallPermissionState(
    onResult: (Boolean) -> Unit = {}
): Pair<PermissionState, () -> Unit> {
    return rememberMultiplePermissionsState(
        permissions = PermissionUtils.videoCallPermissions,
        onPermissionsResult = { results ->
            val allGranted = results.values.all { it }
            onResult(allGranted)
        }
    )
}

/**
 * Compose utility for all call permissions
 * @param onResult Callback when all permissions result is received
 * @return Pair of PermissionState and a function to request all call permissions
 */
@Composable
fun rememberAllCallPermissionsState(
    onResult: (Boolean) -> Unit = {}
): Pair<PermissionState, () -> Unit> {
    return rememberMultiplePermissionsState(
        permissions = PermissionUtils.allCallPermissions,
        onPermissionsResult = { results ->
            val allGranted = results.values.all { it }
            onResult(allGranted)
        }
    )
}

/**
 * Effect that automatically requests permissions when the composable is first composed
 * @param permissions Array of permissions to request
 * @param onAllGranted Callback when all permissions are granted
 * @param onSomeDenied Callback when some permissions are denied with list of denied permissions
 */
@Composable
fun RequestPermissionsEffect(
    permissions: Array<String>,
    onAllGranted: () -> Unit = {},
    onSomeDenied: (List<String>) -> Unit = {}
) {
    // The denied list contains only the keys the system returned with false, in map order.
    val (permissionState, requestPermissions) = rememberMultiplePermissionsState(
        permissions = permissions,
        onPermissionsResult = { results ->
            val deniedPermissions = results.filterValues { !it }.keys.toList()
            if (deniedPermissions.isEmpty()) {
                onAllGranted()
            } else {
                onSomeDenied(deniedPermissions)
            }
        }
    )
    
    // Keyed on Unit, so this runs once per entry into composition and sees the initial granted
    // state, not later updates.
    LaunchedEffect(Unit) {
        if (!permissionState.isGranted) {
            requestPermissions()
        } else {
            // When everything is already granted, no dialog is shown, so the success callback is
            // invoked directly.
            onAllGranted()
        }
    }
}

/**
 * Opens the app settings screen for manually enabling permissions
 * @param context Context used to start the settings screen
 */
fun openAppSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.data = Uri.fromParts("package", context.packageName, null)
    // Needed because the context may not be an Activity; starting an activity from a non-Activity
    // context requires a new task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}
