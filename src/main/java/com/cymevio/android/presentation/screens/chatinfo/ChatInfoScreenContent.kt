/*
 * Lays out the chat info screen as one vertically scrolling column that reads the current UI state
 * and sends each user action to the view model as a method reference. The contact header and chat
 * settings appear only when a contact is present, while shared media, the danger-zone actions and
 * the trailing spacer always render. State flows down through uiState.value reads, so a change in
 * alias editing, media selection or the file lists recomposes the column. Events flow back up
 * through ChatInfoViewModel callbacks, and no local state is kept here.
 */
package com.cymevio.android.presentation.screens.chatinfo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.presentation.components.SectionHeader
import com.cymevio.android.presentation.components.SharedMediaSection
import com.cymevio.android.util.openFileWithViewer
import java.io.File

/**
 * innerPadding from the caller is applied before verticalScroll, so the scrolling area stays
 * inside it; the 16/12 dp padding comes after verticalScroll, so it scrolls along with the
 * content. Context is used only to open a clicked file.
 */
@Composable
internal fun ChatInfoScreenContent(
    contact: Contact?,
    viewModel: ChatInfoViewModel,
    innerPadding: PaddingValues,
    uiState: State<ChatInfoUiState>,
    context: Context,
) {
        // ── Main scrollable content ───────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A) Contact header
            contact?.let { contact ->
                ContactHeaderCard(
                    contact = contact,
                    isEditing = uiState.value.aliasEdit.isEditing,
                    editText = uiState.value.aliasEdit.text,
                    onStartEdit = viewModel::startAliasEdit,
                    onTextChange = viewModel::updateEditingAlias,
                    onSave = viewModel::saveAlias,
                    onEdit = viewModel::cancelAliasEdit,
                )
            }

            // B) Chat settings
            contact?.let { contact ->
                SectionHeader("CHAT SETTINGS")
                // The card gets the contact and hands its toggles and the chosen expiration mode
                // straight to the view model, so what it shows depends on the contact passed in.
                ChatSettingsCard(
                    contact = contact,
                    onToggleMuteAlerts = viewModel::toggleMute,
                    onTogglePinToTop = viewModel::togglePin,
                    onExpirationSelected = viewModel::updateExpirationMode,
                    onToggleTrust = viewModel::toggleTrust,
                )
            }

            // C) Shared media
            SectionHeader("SHARED MEDIA")
            // The tab, selection mode and selected paths all come from mediaSelection. A clicked
            // file is opened by building a File from its stored path and passing its MIME type to
            // openFileWithViewer.
            SharedMediaSection(
                files = uiState.value.sharedFiles,
                filteredFiles = uiState.value.filteredFiles,
                selectedTab = uiState.value.mediaSelection.selectedTab,
                onTabSelected = viewModel::selectMediaTab,
                isSelectionMode = uiState.value.mediaSelection.isSelectionMode,
                selectedPaths = uiState.value.mediaSelection.selectedFilePaths,
                onToggleFileSelection = viewModel::toggleFileSelection,
                onToggleSelectionMode = viewModel::toggleSelectionMode,
                onDeleteSingle = viewModel::deleteSingleFile,
                onDeleteSelected = viewModel::deleteSelectedFiles,
                onFileClick = { file ->
                    openFileWithViewer(
                        context = context,
                        file = File(file.path),
                        mimeType = file.mimeType,
                    )
                },
                tabCount = uiState.value::tabCount,
            )

            // D) Destructive actions
            SectionHeader("DANGER ZONE")
            // Each of the three callbacks only asks the view model to show a confirmation, so
            // nothing is deleted directly from this card.
            DestructiveActionsCard(
                onDeleteAllSharedFiles = viewModel::showDeleteSharedFilesConfirm,
                onClearMessages = viewModel::showClearHistoryConfirm,
                onDeleteConversation = viewModel::showDeleteConfirm,
            )

            // Below the destructive card this leaves 16 dp of column spacing, plus 40 dp, plus 12
            // dp of bottom padding, for 68 dp of scrollable space in all.
            Spacer(Modifier.height(40.dp))
        }
}
