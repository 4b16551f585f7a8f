/*
 * Builds the settings hub and the scaffolding the other settings screens share. SettingsScreen
 * collects SettingsRootViewModel's state and keeps local dialog flags. It registers a
 * ShakeDetector for as long as it is composed. It also runs the diagnostics export: when
 * pendingReport becomes Ready it builds a mail intent, remembers the export file and launches it.
 * The activity result deletes that file and reports delivery or dismissal to the view model. Any
 * other report outcome becomes a toast. When isSignedOut turns true, the screen acknowledges it to
 * the view model and calls onLogoutClick. SettingsPage and SettingsTopBar are the frame that
 * PasscodeChangeScreen, StorageSettingsScreen and the security cards reuse.
 */
package com.cymevio.android.presentation.screens.settings

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.R
import com.cymevio.android.presentation.components.AuditorMailIntent
import com.cymevio.android.presentation.components.ConfirmationDialog
import com.cymevio.android.presentation.components.GlassCircleButton
import com.cymevio.android.presentation.components.PRVCBackground
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.service.auditor.AuditorBufferStats
import com.cymevio.android.service.auditor.AuditorReportPreparation
import java.io.File

/**
 * Settings hub: navigation rows, About (and, after a shake, Diagnostics), and Reset Identity.
 * [onLogoutClick] runs once the identity reset has signed the user out.
 */
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onAccountClick: () -> Unit,
    onSecurityClick: () -> Unit,
    onMessageClick: () -> Unit,
    onDataStorageClick: () -> Unit,
    onStorageClick: () -> Unit,
    onLogoutClick: () -> Unit,
    viewModel: SettingsRootViewModel = hiltViewModel()
) {
    // Kept as a State object rather than a delegated value, because it is handed to
    // SettingsScreenContent, which reads it there.
    val rootState = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These flags use remember, not rememberSaveable, so they are lost when the activity is
    // recreated.
    val showCopyright = remember { mutableStateOf(false) }
    val showResetConfirmation = remember { mutableStateOf(false) }
    // Starts at AuditorBufferStats(0, null) until the diagnostics row fetches real stats.
    val diagnosticsBufferStats = remember { mutableStateOf(AuditorBufferStats(0, null)) }
    // Holds the file passed to the mail intent until the launcher result comes back, so the
    // callback knows what to clean up.
    val pendingExportFile = remember { mutableStateOf<File?>(null) }

    // Keyed on viewModel, so this effect is set up again only if the view model instance changes.
    DisposableEffect(viewModel) { PendingExportDisposable(viewModel, pendingExportFile) }

    // Shake reveals the diagnostics row.
    DisposableEffect(viewModel) {
        // as? yields null instead of throwing. Without a sensor manager or an accelerometer, no
        // listener is registered and the diagnostics row cannot be revealed by shaking.
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val detector = ShakeDetector(onShake = viewModel::onShakeDetected)
        if (accelerometer != null) {
            // SENSOR_DELAY_UI delivers readings at a rate meant for UI updates; each one goes
            // through the detector's threshold and debounce checks.
            sensorManager.registerListener(detector, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
        // Unregistering on dispose keeps the listener from outliving the screen; ?. covers the
        // case where there was no sensor manager.
        onDispose { sensorManager?.unregisterListener(detector) }
    }

    // The export file is cleaned up whatever the result. Only RESULT_OK counts as delivered, and
    // every other result code is reported as dismissed.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        pendingExportFile.value?.let { AuditorMailIntent.cleanup(it) }
        // Cleared so that a later result cannot clean up the same file a second time.
        pendingExportFile.value = null
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.onDiagnosticsDelivered()
        } else {
            viewModel.onDiagnosticsDismissed()
        }
    }

    // The effect below is keyed on this value, so it runs once each time pendingReport changes to
    // a new value.
    val pendingReport = rootState.value.pendingReport
    LaunchedEffect(pendingReport) {
        when (pendingReport) {
            // null means no report is waiting, so nothing happens.
            null -> Unit
            is AuditorReportPreparation.Ready -> {
                // The recipient, and whether it is locked, come from the Ready value, and so does
                // the payload.
                val prepared = AuditorMailIntent.prepare(
                    context = context,
                    payload = pendingReport.payload,
                    recipient = pendingReport.recipient,
                    chooserTitle = "Send diagnostics",
                    lockRecipient = pendingReport.lockRecipient,
                )
                // Stored before launching, so the file is known when the result callback runs.
                pendingExportFile.value = prepared.exportFile
                exportLauncher.launch(prepared.intent)
                // The view model learns of the launch at once; whether the mail was sent arrives
                // later through the launcher callback.
                viewModel.onDiagnosticsLaunched()
            }
            else -> {
                // Two known outcomes get their own text; any other non-Ready outcome gets the
                // generic message.
                val message = when (pendingReport) {
                    AuditorReportPreparation.NoDataToSubmit -> "No diagnostics recorded yet"
                    AuditorReportPreparation.RecipientNotConfigured -> "No diagnostics recipient configured"
                    else -> "Could not prepare diagnostics"
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                // Tells the view model the outcome has been shown, after the toast.
                viewModel.onPendingReportConsumed()
            }
        }
    }

    // Keyed on the flag, so it fires when isSignedOut changes; the if skips the run while it is
    // still false.
    LaunchedEffect(rootState.value.isSignedOut) {
        if (rootState.value.isSignedOut) {
            // The view model is told before the screen leaves, and then the caller's navigation
            // runs.
            viewModel.onNavigatedToLogin()
            onLogoutClick()
        }
    }

    // The Scaffold is transparent, so PRVCBackground shows through. SettingsScreenContent(...)
    // returns a function of the padding, which is called at once with innerPadding.
    PRVCBackground {
        Scaffold(
            topBar = { SettingsTopBar(title = "Settings", onBackClick = onBackClick) },
            containerColor = Color.Transparent
        ) { innerPadding ->
            SettingsScreenContent(
                onNavigateToAccount = onAccountClick,
                onNavigateToSecurity = onSecurityClick,
                onNavigateToMessages = onMessageClick,
                onNavigateToDataStorage = onDataStorageClick,
                onNavigateToStorageSettings = onStorageClick,
                viewModel = viewModel,
                showCopyright = showCopyright,
                rootState = rootState,
                diagnosticsBufferStats = diagnosticsBufferStats,
                showResetConfirmation = showResetConfirmation
            )(innerPadding)
        }
        // align is a BoxScope modifier, so PRVCBackground's content is a box and the spinner is
        // drawn centred over the scaffold while the reset runs.
        if (rootState.value.isResetting) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }

    // Both dismissing the dialog and pressing OK clear the same flag that opened it.
    if (showCopyright.value) {
        AlertDialog(
            onDismissRequest = { showCopyright.value = false },
            confirmButton = {
                TextButton(onClick = { showCopyright.value = false }) { Text("OK") }
            },
            title = { Text("About") },
            text = { Text("PRVC 1.1 (5)\nEnd-to-end encrypted messages and calls.") }
        )
    }

    // Confirming closes the dialog before starting the reset. Progress then shows through
    // isResetting, and sign-out leads to onLogoutClick through the effect above.
    if (showResetConfirmation.value) {
        ConfirmationDialog(
            message = "Reset your identity?\nAll contacts, messages and keys will be erased.",
            confirmTitle = "Reset Identity",
            icon = painterResource(R.drawable.ic_sf_exclamationmark_triangle_fill),
            iconTint = PRVCColors.Unverified,
            onConfirm = {
                showResetConfirmation.value = false
                viewModel.onConfirmResetIdentity()
            },
            onDismiss = { showResetConfirmation.value = false }
        )
    }
}

/** A settings page: the app's background, [SettingsTopBar] with [title], and [content] below it. */
@Composable
internal fun SettingsPage(title: String, onBackClick: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // content receives the Scaffold's inner padding and must apply it itself, as
    // PasscodeChangeScreen does, or it will draw under the top bar.
    PRVCBackground {
        Scaffold(
            topBar = { SettingsTopBar(title = title, onBackClick = onBackClick) },
            containerColor = Color.Transparent,
            content = content
        )
    }
}

/** Back button and title shared by the settings screens. */
@Composable
internal fun SettingsTopBar(title: String, onBackClick: () -> Unit) {
    // One row: the glass back button, a 12dp gap, then the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlassCircleButton(
            painter = painterResource(R.drawable.ic_sf_chevron_left),
            contentDescription = "Back",
            onClick = onBackClick
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = title,
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** First card: the five settings sections. */
@Composable
internal fun BoxScope.SettingsGlassContentOne(
    onNavigateToAccount: () -> Unit,
    onNavigateToSecurity: () -> Unit,
    onNavigateToMessages: () -> Unit,
    onNavigateToDataStorage: () -> Unit,
    onNavigateToStorageSettings: () -> Unit
) {
    // Five navigation rows with a divider only between neighbours, so there is no line at the top
    // or bottom of the card.
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        SettingsNavRow("Account", painterResource(R.drawable.ic_profile_2user), onNavigateToAccount)
        PRVCDivider()
        SettingsNavRow("Security", painterResource(R.drawable.ic_sf_key_fill), onNavigateToSecurity)
        PRVCDivider()
        SettingsNavRow("Messages", painterResource(R.drawable.ic_setting), onNavigateToMessages)
        PRVCDivider()
        SettingsNavRow("Data and Storage", painterResource(R.drawable.ic_refresh), onNavigateToDataStorage)
        PRVCDivider()
        SettingsNavRow("Manage Storage", painterResource(R.drawable.ic_file_generic), onNavigateToStorageSettings)
    }
}

/** A tappable settings row with icon, label and an optional chevron. */
@Composable
internal fun SettingsNavRow(
    label: String,
    icon: Painter,
    onClick: () -> Unit,
    showChevron: Boolean = true,
    labelColor: Color = MaterialTheme.prvcColors.textPrimary,
    iconTint: Color = MaterialTheme.prvcColors.textPrimary,
) {
    // clickable comes before padding, so the whole 48dp-high row, padding included, reacts to a
    // tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(iconTint)
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the label fill the free width, which pushes the optional chevron to the
        // end.
        Text(text = label, modifier = Modifier.weight(1f), color = labelColor, fontSize = 16.sp)
        if (showChevron) {
            Image(
                painter = painterResource(R.drawable.ic_sf_chevron_right),
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                colorFilter = ColorFilter.tint(MaterialTheme.prvcColors.textSecondary)
            )
        }
    }
}

/** The diagnostics row: reads the buffer stats when shown and exports on tap. */
@Composable
internal fun DiagnosticsNavRow(
    label: String,
    icon: Painter,
    onClick: () -> Unit,
    fetchBufferStats: () -> Unit,
) {
    // LaunchedEffect(Unit) runs once each time the row enters the composition, so the stats are
    // read again whenever the row appears, for example right after a shake reveals it.
    LaunchedEffect(Unit) { fetchBufferStats() }
    SettingsNavRow(label = label, icon = icon, onClick = onClick)
}

/** A destructive row, drawn in the warning colour without a chevron. */
@Composable
internal fun DangerRow(label: String, icon: Painter, onClick: () -> Unit) {
    // Uses the same layout as a navigation row, with the chevron turned off and the icon and label
    // drawn in the warning colour.
    SettingsNavRow(
        label = label,
        icon = icon,
        onClick = onClick,
        showChevron = false,
        labelColor = PRVCColors.Unverified,
        iconTint = PRVCColors.Unverified
    )
}
