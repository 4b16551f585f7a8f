/*
 * Lays out the storage settings screen as one scrolling column of four cards, fed by the current
 * UI state. Data flows down from uiState, and user actions flow back up as method references to
 * StorageSettingsViewModel. The exception is opening a chat's files, which goes to the caller's
 * navigation lambda. The bulk actions here only raise confirmation flags, which the separate
 * confirm dialogs read before the view model deletes or clears anything.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun StorageSettingsContent(
    innerPadding: PaddingValues,
    onNavigateToPartnerFiles: (chatThreadId: String) -> Unit,
    viewModel: StorageSettingsViewModel,
    uiState: StorageSettingsUiState
) {
    
    // The scaffold's innerPadding is applied before verticalScroll so content stays clear of the
    // bars. The fixed padding comes after it, so the 40 dp bottom gap scrolls with the content
    // instead of shrinking the visible area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        StorageSummaryCard(uiState = uiState)
        // Per-chat deletion is wired straight to deleteFilesForContact, with no confirmation flag
        // between the card and the view model.
        ManageStorageCard(
            perChatStorage = uiState.perChatStorage,
            onNavigateToPartnerFiles = onNavigateToPartnerFiles,
            onManageChatStorage = viewModel::deleteFilesForContact
        )
        AllFilesCard(
            uiState = uiState,
            onSelectSort = viewModel::selectSortOption,
            onSelectTab = viewModel::selectMediaTab,
            onToggleSelectionMode = viewModel::toggleSelectionMode,
            onToggleFileSelection = viewModel::toggleFileSelection,
            onDeleteFile = viewModel::deleteSingleFile,
            onDeleteSelected = viewModel::deleteSelectedFiles,
        )
        // These callbacks only show the confirmation dialogs. The actual delete and clear run from
        // those dialogs' confirm buttons.
        BulkActionsCard(
            onDeleteAllFiles = viewModel::showDeleteAllConfirm,
            onClearOfflineQueue = viewModel::showClearQueueConfirm
        )
    }

}
