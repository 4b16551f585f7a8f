/*
 * Lays out the security settings screen as one vertically scrolling column of three full-width
 * glass cards: passcode, network, and a third section. Fixed spacers separate the cards. The view
 * model is passed to all three cards, and uiState is passed only to the last two.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cymevio.android.presentation.components.GlassSurface

@Composable
internal fun SecuritySettingsContent(innerPadding: PaddingValues, onNavigateToPasscodeChange: () -> Unit, viewModel: SecuritySettingsViewModel, uiState: State<SecuritySettingsUiState>) {
    // Both paddings are applied before verticalScroll. This places them outside the scrolling
    // area, so the screen margins stay fixed while the cards scroll within them.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every card shares the same 20 dp corner radius and full width, and 16 dp spacers
        // separate the cards.
        GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
            SecuritySettingsPasscodeCard(onNavigateToPasscodeChange, viewModel)
        }

        Spacer(Modifier.height(16.dp))

        GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
            SecuritySettingsNetworkCard(viewModel, uiState)
        }

        Spacer(Modifier.height(16.dp))

        GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
            SecuritySettingsGlassContent(uiState, viewModel)
        }

        // Adds 40 dp of scrollable space after the last card. This is in addition to the fixed 40
        // dp bottom padding that sits outside the scroll area.
        Spacer(Modifier.height(40.dp))
    }
}
