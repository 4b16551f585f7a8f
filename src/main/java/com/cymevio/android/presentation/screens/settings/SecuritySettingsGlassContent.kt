/*
 * Renders the panic PIN part of the security settings as a padded column of tappable rows, chosen
 * from the current UI state. When a panic PIN exists, it shows rows to change and remove it.
 * Otherwise it shows a single setup row. Every row passes its tap to a bound view model method, so
 * the view model owns all resulting state changes.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cymevio.android.R
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors

// ── Panic PIN ─────────────────────────────────────────────────────
@Composable
internal fun BoxScope.SecuritySettingsGlassContent(
    uiState: State<SecuritySettingsUiState>,
    viewModel: SecuritySettingsViewModel,
) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading State.value here makes the column recompose whenever the UI state changes, which
        // swaps the rows shown.
        val state = uiState.value
        if (state.hasPanicPin) {
            // Shows a divider because the removal row follows directly beneath.
            SecuritySettingsRow(
                icon = R.drawable.ic_sf_arrow_triangle_2_circlepath,
                iconTint = PRVCColors.Unverified,
                label = "Change Panic PIN",
                labelColor = MaterialTheme.prvcColors.textPrimary,
                onClick = viewModel::onChangePanicPin,
                showChevron = true,
                showDivider = true,
            )
            // Unlike the other rows, its label takes the warning tint, and as the last row it has
            // neither chevron nor divider.
            SecuritySettingsRow(
                icon = R.drawable.ic_sf_trash_fill,
                iconTint = PRVCColors.Unverified,
                label = "Remove Panic PIN",
                labelColor = PRVCColors.Unverified,
                onClick = viewModel::onRemovePanicPin,
                showChevron = false,
                showDivider = false,
            )
        } else {
            // This is the only row when no panic PIN is set, so no divider follows it.
            SecuritySettingsRow(
                icon = R.drawable.ic_sf_exclamationmark_shield_fill,
                iconTint = PRVCColors.Unverified,
                label = "Set Up Panic PIN",
                labelColor = MaterialTheme.prvcColors.textPrimary,
                onClick = viewModel::onSetupPanicPin,
                showChevron = true,
                showDivider = false,
            )
        }
    }
}
