/*
 * Holds the chat info screen's immutable state: the contact, its shared files, and sub-states for
 * media tabs, alias editing and confirm dialogs. The per-category lists are recomputed from
 * sharedFiles on each access, and filteredFiles and tabCount choose among them by tab.
 */
package com.cymevio.android.presentation.screens.chatinfo

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.presentation.components.SharedMediaTab

data class ChatInfoUiState(
    val contact: Contact? = null,
    val sharedFiles: List<FileItem> = emptyList(),
    val mediaSelection: MediaSelectionState = MediaSelectionState(),
    val aliasEdit: AliasEditState = AliasEditState(),
    val confirmDialog: ConfirmDialogState = ConfirmDialogState(),
    val codeCopiedMessage: String? = null,
    val snackbarVersion: Int = 0,
    val clipboardClearVersion: Int = 0,
    val lastCopiedCode: String? = null,
) {
    val sharedImages: List<FileItem>
        get() = sharedFiles.filter { it.mimeType?.startsWith("image/") == true }

    /**
     * Keeps only files with a known MIME type outside image/ and audio/. For example, "video/mp4"
     * lands here, while a file with a null type shows up only under ALL.
     */
    val sharedDocuments: List<FileItem>
        get() = sharedFiles.filter { it.mimeType?.let { m -> !m.startsWith("image/") && !m.startsWith("audio/") } == true }

    val sharedVoice: List<FileItem>
        get() = sharedFiles.filter { it.mimeType?.startsWith("audio/") == true }

    val filteredFiles: List<FileItem>
        get() = when (mediaSelection.selectedTab) {
            SharedMediaTab.ALL -> sharedFiles
            SharedMediaTab.IMAGES -> sharedImages
            SharedMediaTab.DOCUMENTS -> sharedDocuments
            SharedMediaTab.VOICE -> sharedVoice
        }

    /**
     * Counts come from the same lists as filteredFiles, so a tab's count matches its contents. ALL
     * can exceed the other three summed, because null-MIME files fall in no category.
     */
    fun tabCount(tab: SharedMediaTab): Int = when (tab) {
        SharedMediaTab.ALL -> sharedFiles.size
        SharedMediaTab.IMAGES -> sharedImages.size
        SharedMediaTab.DOCUMENTS -> sharedDocuments.size
        SharedMediaTab.VOICE -> sharedVoice.size
    }
}
