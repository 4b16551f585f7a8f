package com.cymevio.android.domain.model

/**
 * Metadata for a partial file transfer.
 * Stores state for resuming interrupted transfers.
 */
data class PartialTransferMetadata(
    val fileId: String,
    val fileName: String,
    val nSegments: Int,
    val contactId: String,
    val createdAt: Long = System.currentTimeMillis()
)
