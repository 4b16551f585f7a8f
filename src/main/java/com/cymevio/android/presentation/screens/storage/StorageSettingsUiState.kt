/*
 * Holds the storage-settings screen state and derives display values from it. Byte totals are
 * turned into text through formatFileSize. The selected tab filters the file list by MIME type,
 * and the same rules also give each tab's count.
 */
package com.cymevio.android.presentation.screens.storage

import com.cymevio.android.domain.model.ChatStorageInfo
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.StorageSortOption
import com.cymevio.android.presentation.components.SharedMediaTab
import com.cymevio.android.util.formatFileSize

data class StorageSettingsUiState(
    val isLoading: Boolean = false,
    val totalTransferBytes: Long = 0L,
    val imageBytes: Long = 0L,
    val documentBytes: Long = 0L,
    val voiceBytes: Long = 0L,
    val storeForwardBytes: Long = 0L,
    val availableDiskSpace: Long = 0L,
    val fileCount: Int = 0,
    val perChatStorage: List<ChatStorageInfo> = emptyList(),
    val allFiles: List<FileItem> = emptyList(),
    val sortOption: StorageSortOption = StorageSortOption.SIZE,
    val selectedTab: SharedMediaTab = SharedMediaTab.ALL,
    val isSelectionMode: Boolean = false,
    val selectedMessageIds: Set<String> = emptySet(),
    val showDeleteAllConfirm: Boolean = false,
    val showClearQueueConfirm: Boolean = false,
) {
    /**
     * Adds queued store-and-forward bytes to transfer bytes, for example 3000 + 500 = 3500.
     * Available disk space is not included.
     */
    val totalStorageBytes: Long get() = totalTransferBytes + storeForwardBytes
    val filteredFiles: List<FileItem>
        get() = when (selectedTab) {
            SharedMediaTab.ALL -> allFiles
            SharedMediaTab.IMAGES -> allFiles.filter { it.mimeType?.startsWith("image/") == true }
            SharedMediaTab.DOCUMENTS -> allFiles.filter {
                // Any non-null type that is neither image/ nor audio/ counts as a document, so
                // "video/mp4" lands here. Files with a null mimeType appear only under ALL.
                it.mimeType != null && !(it.mimeType?.startsWith("image/") ?: false) && !(it.mimeType?.startsWith("audio/") ?: false)
            }
            SharedMediaTab.VOICE -> allFiles.filter { it.mimeType?.startsWith("audio/") == true }
        }

    /**
     * Uses the same predicates as filteredFiles, so a tab's count equals the size of its filtered
     * list. Because null-type files fall only under ALL, the other three counts can add up to less
     * than ALL.
     */
    fun tabCount(tab: SharedMediaTab): Int = when (tab) {
        SharedMediaTab.ALL -> allFiles.size
        SharedMediaTab.IMAGES -> allFiles.count { it.mimeType?.startsWith("image/") == true }
        SharedMediaTab.DOCUMENTS -> allFiles.count {
            it.mimeType != null && !(it.mimeType?.startsWith("image/") ?: false) && !(it.mimeType?.startsWith("audio/") ?: false)
        }
        SharedMediaTab.VOICE -> allFiles.count { it.mimeType?.startsWith("audio/") == true }
    }

    /**
     * Recomputed on every read from the current byte fields.
     */
    val formattedTotalStorage: String get() = formatFileSize(totalStorageBytes)
    val formattedQueueSize: String get() = formatFileSize(storeForwardBytes)
    val formattedAvailableSpace: String get() = formatFileSize(availableDiskSpace)
}
