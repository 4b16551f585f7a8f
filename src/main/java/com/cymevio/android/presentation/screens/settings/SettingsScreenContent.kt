/*
 * Draws the settings screen body as three rounded glass cards stacked in a vertically scrolling
 * column, with a small version label laid over the bottom-end corner. Navigation callbacks go to
 * the first card, the view model and the diagnostics states go to the second, and the
 * reset-confirmation flag goes to the third. The class holds no state of its own and only passes
 * the caller's state objects down to the section composables.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.service.auditor.AuditorBufferStats

/**
 * Takes every callback and state object through the constructor, so the caller only has to supply
 * the scaffold padding when it invokes the content.
 */
internal class SettingsScreenContent(
    private val onNavigateToAccount: () -> Unit,
    private val onNavigateToSecurity: () -> Unit,
    private val onNavigateToMessages: () -> Unit,
    private val onNavigateToDataStorage: () -> Unit,
    private val onNavigateToStorageSettings: () -> Unit,
    private val viewModel: SettingsRootViewModel,
    private val showCopyright: MutableState<Boolean>,
    private val rootState: State<SettingsRootUiState>,
    private val diagnosticsBufferStats: MutableState<AuditorBufferStats>,
    private val showResetConfirmation: MutableState<Boolean>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, for example
     * content(innerPadding).
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        val CardRadius = 20.dp
        val sectionSpacing = 16.dp
        // The Box lets the version label align to BottomEnd independently of the column, and
        // innerPadding is applied here so both stay clear of the scaffold's bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Because verticalScroll comes before padding, the scrollable area spans the full
            // width while the cards are inset by 16dp on each side.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(Modifier.height(8.dp))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = CardRadius
                ) {
                    SettingsGlassContentOne(
                        onNavigateToAccount,
                        onNavigateToSecurity,
                        onNavigateToMessages,
                        onNavigateToDataStorage,
                        onNavigateToStorageSettings
                    )
                }

                // The same sectionSpacing value separates every pair of cards, so the gaps stay
                // uniform.
                Spacer(Modifier.height(sectionSpacing))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = CardRadius
                ) {
                    DiagnosticsSectionContent(
                        viewModel,
                        showCopyright,
                        rootState,
                        diagnosticsBufferStats
                    )
                }

                Spacer(Modifier.height(sectionSpacing))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    cornerRadius = CardRadius
                ) {
                    ResetSectionContent(showResetConfirmation)
                }

                // The 24dp trailing gap keeps the last card from ending flush with the bottom of
                // the scroll area.
                Spacer(Modifier.height(24.dp))
            }

            // Version label pinned to the bottom-end corner, outside the scrolling column
            Text(
                text = "1.1 (5)",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 12.dp),
                color = MaterialTheme.prvcColors.textPrimary.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
