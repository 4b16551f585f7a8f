/*
 * Shows the storage management screen. StorageSettingsScreen collects StorageSettingsViewModel's
 * state, lays the page out through StorageSettingsContent inside SettingsPage, and adds the two
 * bulk-delete confirmation dialogs at the top level. The card composables hold no state of their
 * own: they read StorageSettingsUiState and report every tap through callbacks, so sorting, tab
 * choice, selection and deletion are all decided in the view model. File selection is keyed by
 * messageId, so files without one can be listed and deleted one at a time but never selected.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cymevio.android.domain.model.ChatStorageInfo
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.StorageSortOption
import com.cymevio.android.presentation.components.GlassSurface
import com.cymevio.android.presentation.components.PRVCDivider
import com.cymevio.android.presentation.components.SharedMediaTab
import com.cymevio.android.presentation.screens.settings.SettingsPage
import com.cymevio.android.presentation.theme.PRVCColors
import com.cymevio.android.presentation.theme.prvcColors
import com.cymevio.android.util.formatFileSize

/**
 * Storage management: space summary, per-chat storage (opening a partner's files), all files with
 * sort, tabs and selection, and the bulk actions (delete all files, clear the offline queue).
 */
@Composable
fun StorageSettingsScreen(
    onBackClick: () -> Unit,
    onNavigateToPartnerFiles: (String) -> Unit,
    viewModel: StorageSettingsViewModel = hiltViewModel()
) {
    // Delegated with by, so uiState is the current snapshot and the same value is passed to the
    // content and to both dialogs.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    SettingsPage(title = "Storage", onBackClick = onBackClick) { innerPadding ->
        StorageSettingsContent(
            innerPadding = innerPadding,
            onNavigateToPartnerFiles = onNavigateToPartnerFiles,
            viewModel = viewModel,
            uiState = uiState
        )
    }
    // Both dialogs are composed outside SettingsPage and receive the same state and view model as
    // the page.
    DeleteAllFilesConfirmDialog(uiState = uiState, viewModel = viewModel)
    ClearOfflineQueueConfirmDialog(uiState = uiState, viewModel = viewModel)
}

/**
 * Shows the total, a breakdown by file type, the offline queue and free space. The three file
 * categories are formatted here from raw byte counts, while the total, queue and available space
 * arrive already formatted in the state.
 */
@Composable
internal fun StorageSummaryCard(uiState: StorageSettingsUiState) {
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
            Text(
                text = "Total: ${uiState.formattedTotalStorage}",
                color = MaterialTheme.prvcColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            StorageLine("Images", formatFileSize(uiState.imageBytes))
            StorageLine("Documents", formatFileSize(uiState.documentBytes))
            StorageLine("Voice", formatFileSize(uiState.voiceBytes))
            StorageLine("Offline queue", uiState.formattedQueueSize)
            StorageLine("Available", uiState.formattedAvailableSpace)
        }
    }
}

/**
 * Lists storage per chat. Tapping a row opens that partner's files by contactId, while the Delete
 * button hands the same contactId to onManageChatStorage. The button takes its own tap, so
 * pressing it does not also open the files.
 */
@Composable
internal fun ManageStorageCard(
    perChatStorage: List<ChatStorageInfo>,
    onNavigateToPartnerFiles: (String) -> Unit,
    onManageChatStorage: (String) -> Unit
) {
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            CardTitle("Storage by chat")
            // The hint shows only for an empty list, in which case the loop below draws nothing.
            if (perChatStorage.isEmpty()) {
                CardHint("No files shared yet.")
            }
            // A divider goes before every row except the first, so there are only lines between
            // chats.
            perChatStorage.forEachIndexed { index, chat ->
                if (index > 0) PRVCDivider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onNavigateToPartnerFiles(chat.contactId) }
                        .padding(horizontal = 20.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(chat.alias, color = MaterialTheme.prvcColors.textPrimary, fontSize = 15.sp)
                        Text(
                            "${chat.fileCount} files  ·  ${formatFileSize(chat.totalSize)}",
                            color = MaterialTheme.prvcColors.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    TextButton(onClick = { onManageChatStorage(chat.contactId) }) {
                        Text("Delete", color = PRVCColors.Unverified)
                    }
                }
            }
        }
    }
}

/**
 * Shows a header with selection controls, a sort row, a tab row with counts and the file list, all
 * driven by uiState; every choice goes back through a callback.
 */
@Composable
internal fun AllFilesCard(
    uiState: StorageSettingsUiState,
    onSelectSort: (StorageSortOption) -> Unit,
    onSelectTab: (SharedMediaTab) -> Unit,
    onToggleSelectionMode: () -> Unit,
    onToggleFileSelection: (String) -> Unit,
    onDeleteFile: (FileItem) -> Unit,
    onDeleteSelected: () -> Unit,
) {
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) { CardTitle("All files") }
                // The bulk Delete button exists only in selection mode, and its count is the
                // number of selected message ids.
                if (uiState.isSelectionMode) {
                    TextButton(onClick = onDeleteSelected) {
                        Text("Delete (${uiState.selectedMessageIds.size})", color = PRVCColors.Unverified)
                    }
                }
                // The same button enters and leaves selection mode, showing "Select" or "Cancel"
                // to match.
                TextButton(onClick = onToggleSelectionMode) {
                    Text(if (uiState.isSelectionMode) "Cancel" else "Select")
                }
            }
            Row(modifier = Modifier.padding(horizontal = 12.dp)) {
                Text("Sort:", modifier = Modifier.align(Alignment.CenterVertically), color = MaterialTheme.prvcColors.textSecondary, fontSize = 13.sp)
                // One button per StorageSortOption, in declaration order; the active option is
                // bold.
                StorageSortOption.entries.forEach { option ->
                    TextButton(onClick = { onSelectSort(option) }) {
                        Text(
                            option.label,
                            fontWeight = if (uiState.sortOption == option) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            Row(modifier = Modifier.padding(horizontal = 4.dp)) {
                // One button per SharedMediaTab, labelled with the count uiState.tabCount gives
                // for it; the selected tab is bold.
                SharedMediaTab.entries.forEach { tab ->
                    TextButton(onClick = { onSelectTab(tab) }) {
                        Text(
                            "${tab.label} ${uiState.tabCount(tab)}",
                            fontSize = 12.sp,
                            fontWeight = if (uiState.selectedTab == tab) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
            // The list drawn is exactly the state's filteredFiles; nothing is filtered or sorted
            // here.
            val files = uiState.filteredFiles
            if (files.isEmpty()) CardHint("No files.")
            // A file with a null messageId is never shown as selected.
            files.forEach { file ->
                val selected = file.messageId != null && file.messageId in uiState.selectedMessageIds
                // Rows react to taps only in selection mode, and only for files that have a
                // messageId.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = uiState.isSelectionMode && file.messageId != null) {
                            // let passes the non-null id; the enabled check above already rules
                            // out null.
                            file.messageId?.let(onToggleFileSelection)
                        }
                        .padding(horizontal = 20.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In selection mode each row starts with a filled or empty circle showing
                    // whether it is selected.
                    if (uiState.isSelectionMode) {
                        Text(if (selected) "●" else "○", color = MaterialTheme.prvcColors.textPrimary)
                        Spacer(Modifier.width(10.dp))
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(file.name, color = MaterialTheme.prvcColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // listOfNotNull drops a missing alias, so the line reads "12 KB" alone or
                        // "12 KB  ·  alias".
                        Text(
                            listOfNotNull(formatFileSize(file.size), file.contactAlias).joinToString("  ·  "),
                            color = MaterialTheme.prvcColors.textSecondary,
                            fontSize = 12.sp
                        )
                    }
                    // The per-file Delete button is hidden in selection mode, leaving only the
                    // bulk Delete there.
                    if (!uiState.isSelectionMode) {
                        TextButton(onClick = { onDeleteFile(file) }) {
                            Text("Delete", color = PRVCColors.Unverified, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Both buttons only forward the tap; neither asks for confirmation here.
 */
@Composable
internal fun BulkActionsCard(onDeleteAllFiles: () -> Unit, onClearOfflineQueue: () -> Unit) {
    GlassSurface(modifier = Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            TextButton(onClick = onDeleteAllFiles, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("Delete All Files", color = PRVCColors.Unverified)
            }
            PRVCDivider()
            TextButton(onClick = onClearOfflineQueue, modifier = Modifier.padding(horizontal = 8.dp)) {
                Text("Clear Offline Queue", color = PRVCColors.Unverified)
            }
        }
    }
}

/**
 * Puts the label on the left with the free width and the value at the right end.
 */
@Composable
private fun StorageLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.prvcColors.textSecondary, fontSize = 14.sp)
        Text(value, color = MaterialTheme.prvcColors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * A section heading, indented to match the 20dp inset of the rows beneath it.
 */
@Composable
private fun CardTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.prvcColors.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Secondary-colour text for empty lists, indented like the rows.
 */
@Composable
private fun CardHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        color = MaterialTheme.prvcColors.textSecondary,
        fontSize = 13.sp
    )
}
