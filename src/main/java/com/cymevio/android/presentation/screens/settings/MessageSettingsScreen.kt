/*
 * Draws the message settings from MessageSettingsViewModel's state: a switch for whether Return
 * sends, and a picker for connection lifetime built from UserPreferences.LIFETIME_OPTIONS. Each
 * change goes straight to the view model, and the screen redraws from the state that comes back.
 * The file also holds the small internal building blocks used by the other settings screens in
 * this package: a section caption, a switch row and a radio option row.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.theme.prvcColors

/**
 * Message settings: whether Return sends, and how long messages live before cleanup.
 */
@Composable
fun MessageSettingsScreen(
    onBackClick: () -> Unit,
    viewModel: MessageSettingsViewModel = hiltViewModel()
) {
    // Collection is lifecycle-aware, so state updates are applied only while the screen is at
    // least started.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "Messages", onBackClick = onBackClick) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // The switch row sits alone in its own glass card, with no divider.
            GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
                SettingsSwitchRow(
                    label = "Return key sends",
                    checked = uiState.returnKeySends,
                    onCheckedChange = viewModel::onToggleReturnKeySends,
                    tag = "returnKeySendsSwitch"
                )
            }
            Spacer(Modifier.height(16.dp))
            // The selected entry is connectionLifetime, and onSelect receives the chosen option
            // value.
            SettingsOptionsCard(
                title = "Connection lifetime",
                options = UserPreferences.LIFETIME_OPTIONS,
                selected = uiState.connectionLifetime,
                onSelect = viewModel::onConnectionLifetimeChanged
            )
        }
    }
}

/** Small caption above a settings card. */
@Composable
internal fun SettingsSectionTitle(text: String) {
    // The 8 dp start inset sets the caption slightly in from the card edge below it.
    Text(
        text = text,
        modifier = Modifier.padding(start = 8.dp, bottom = 6.dp),
        color = MaterialTheme.prvcColors.textSecondary,
        fontSize = 13.sp
    )
}

/** A row with a label and a switch. */
@Composable
internal fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
) {
    // The label's weight pushes the switch to the end of the row. The test tag is set on the
    // switch, so UI tests find the toggle itself rather than the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 16.sp
        )
        // Only the switch reacts to touch; the row is not clickable, so tapping the label does
        // nothing. The option row below behaves differently.
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag(tag))
    }
}

/** A selectable option row with a radio button. */
@Composable
internal fun SettingsOptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.prvcColors.textPrimary,
            fontSize = 16.sp
        )
        // The radio button calls the same onClick as the row, so tapping either one selects the
        // option. Tapping an option that is already selected still calls onClick.
        RadioButton(selected = selected, onClick = onClick)
    }
}
