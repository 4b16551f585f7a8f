package com.cymevio.android.domain.model

/**
 * In-flight file transfer state.
 *
 * @property rateBytesPerSec Estimated transfer rate in bytes/sec. 0 until first progress.
 * @property lastUpdatedAt ms-since-epoch of last progress update.
 */
data class ActiveTransfer(
    val fileId: String,
    val fileName: String,
    val contactId: String,
    val direction: TransferDirection,
    val startedAt: Long = System.currentTimeMillis(),
    val progress: Float = 0f,
    val rateBytesPerSec: Float = 0f,
    val lastUpdatedAt: Long = System.currentTimeMillis(),
)
