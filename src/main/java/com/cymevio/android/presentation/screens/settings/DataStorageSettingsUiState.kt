package com.cymevio.android.presentation.screens.settings

import com.cymevio.android.domain.model.UserPreferences

/**
 * UI state for the Data Storage settings section.
 *
 * @property compressImages Whether to compress images before sending.
 * @property imageQuality Selected image quality preset.
 * @property chunkSize Selected chunk size used for file transfer.
 * @property chunkSizeText Chunk size as displayed text.
 * @property searchProvider Selected web-search provider.
 * @property totalTransferBytes Total bytes used by file transfers.
 * @property storeForwardBytes Total bytes used by message store-and-forward.
 * @property imageBytes Bytes attributable to image files.
 * @property audioBytes Bytes attributable to audio files.
 * @property otherBytes Bytes attributable to non-image, non-audio files.
 * @property fileCount Number of file-storage entries.
 */
data class DataStorageSettingsUiState(
    val compressImages: Boolean = true,
    val imageQuality: String = "25%",
    val chunkSize: Int = UserPreferences.DEFAULT_CHUNK_SIZE,
    val chunkSizeText: String = "16",
    val searchProvider: String = "DuckDuckGo",
    val totalTransferBytes: Long = 0L,
    val storeForwardBytes: Long = 0L,
    val imageBytes: Long = 0L,
    val audioBytes: Long = 0L,
    val otherBytes: Long = 0L,
    val fileCount: Int = 0
) {
    /**
     * Sums only transfer and store-and-forward bytes, e.g. 1000 + 500 = 1500. The image, audio and
     * other byte fields are not added.
     */
    val totalStorageBytes: Long get() = totalTransferBytes + storeForwardBytes
}
