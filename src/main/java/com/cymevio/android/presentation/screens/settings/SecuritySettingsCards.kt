/*
 * Builds the parts of the security settings screen: a top bar, a snackbar host, a passcode card
 * and a network card. The screen that composes them supplies the SecuritySettingsViewModel, the
 * SnackbarHostState and the ui state. Changing the passcode is left to a navigation callback,
 * while resetting it and toggling relay-only go to the view model. The two cards are extensions on
 * BoxScope, so they can only be called from inside a Box content lambda, such as a card container.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

/** Top bar of the security settings screen. */
@Composable
internal fun SecuritySettingsTopBar(onNavigateBack: () -> Unit) {
    // Reuses SettingsTopBar, so the back button and title match the other settings pages.
    SettingsTopBar(title = "Security", onBackClick = onNavigateBack)
}

/** Snackbar host for the screen's errors and confirmations. */
@Composable
internal fun SecuritySettingsSnackbarHost(hostState: SnackbarHostState) {
    // The caller owns hostState and shows its messages through it; this host only renders them.
    SnackbarHost(hostState = hostState)
}

/** Passcode card: change it, or reset it (confirmation first). */
@Composable
internal fun BoxScope.SecuritySettingsPasscodeCard(
    onNavigateToPasscodeChange: () -> Unit,
    viewModel: SecuritySettingsViewModel,
) {
    // Only the first row has a divider, which separates the two rows without leaving a line under
    // the last one.
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
        SecuritySettingsRow(
            label = "Change Passcode",
            icon = R.drawable.ic_sf_key_fill,
            iconTint = MaterialTheme.prvcColors.textPrimary,
            labelColor = MaterialTheme.prvcColors.textPrimary,
            onClick = onNavigateToPasscodeChange,
            showChevron = true,
            showDivider = true,
        )
        // Drawn in the warning colour without a chevron. The tap goes straight to the view model,
        // and no navigation happens here.
        SecuritySettingsRow(
            label = "Reset Passcode",
            icon = R.drawable.ic_sf_arrow_triangle_2_circlepath,
            iconTint = PRVCColors.Unverified,
            labelColor = PRVCColors.Unverified,
            onClick = viewModel::onResetPasscode,
            showChevron = false,
            showDivider = false,
        )
    }
}

/** Network card: the relay-only switch. */
@Composable
internal fun BoxScope.SecuritySettingsNetworkCard(
    viewModel: SecuritySettingsViewModel,
    uiState: State<SecuritySettingsUiState>,
) {
    // Remembered per view model, so recomposition reuses one toggle callable; a new one is built
    // only when the view model instance changes.
    val onToggle = remember(viewModel) { RelayOnlyToggleReference(viewModel) }
    Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the switch leaves, which keeps the
            // switch at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Relay-only connections",
                    color = MaterialTheme.prvcColors.textPrimary,
                    fontSize = 16.sp
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Route calls through the relay server to hide your IP address.",
                    color = MaterialTheme.prvcColors.textSecondary,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch is controlled. It shows isRelayOnly from the state and changes only when
            // the view model publishes a new value, not on the tap itself. Reading uiState.value
            // here makes this card recompose when the state changes.
            Switch(
                checked = uiState.value.isRelayOnly,
                onCheckedChange = { onToggle(it) },
                modifier = Modifier.testTag("relayOnlySwitch")
            )
        }
    }
}
