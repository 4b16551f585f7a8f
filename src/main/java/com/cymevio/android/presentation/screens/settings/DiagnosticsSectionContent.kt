package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cymevio.android.R
import com.cymevio.android.service.auditor.AuditorBufferStats

// ── About row, followed by the diagnostics row once diagnostics are revealed ─────────
@Composable
internal fun BoxScope.DiagnosticsSectionContent(
    model: SettingsRootViewModel,
    showCopyright: MutableState<Boolean>,
    rootState: State<SettingsRootUiState>,
    diagnosticsBufferStats: MutableState<AuditorBufferStats>,
) {
    Column(
        modifier            = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // The chevron follows the same eligibility flag, so it appears only when the diagnostics
        // row is also shown.
        SettingsNavRow(
            label      = "About",
            icon       = painterResource(R.drawable.ic_sf_info_circle),
            onClick    = { showCopyright.value = true },
            showChevron = rootState.value.isEasterEggEligible,
        )

        if (rootState.value.isEasterEggEligible) {
            DiagnosticsNavRow(
                label           = stringResource(R.string.auditor_diagnostics_row_title),
                icon            = painterResource(R.drawable.ic_sf_info_circle),
                onClick         = { model.onDiagnosticsTapped() },
                fetchBufferStats = { diagnosticsBufferStats.value = model.bufferStats() },
            )
        }
    }
}
