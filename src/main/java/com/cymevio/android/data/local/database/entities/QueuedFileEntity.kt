package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.Index

/**
 * A file waiting in the store-and-forward queue; its segments are [QueuedFileSegmentEntity] rows.
 * A file is due again once lastAttemptAt + retryIntervalMs has passed, and goes once
 * queuedAt + expiresInMs has passed.
 */
@Entity(
    tableName = "queued_files",
    primaryKeys = ["fileId"],
    indices = [Index("contactId")]
)
data class QueuedFileEntity(
    val fileId: String,
    val contactId: String,
    val fileName: String,
    val fileType: String? = null,
    val nSegments: Int = 0,
    val originalMessageId: String? = null,
    val attempts: Int = 0,
    val lastAttemptAt: Long = 0L,
    val retryIntervalMs: Long = DEFAULT_RETRY_INTERVAL_MS,
    val queuedAt: Long = System.currentTimeMillis(),
    val expiresInMs: Long = QueuedMessageEntity.MAX_AGE_MS
) {
    companion object {
        const val DEFAULT_RETRY_INTERVAL_MS: Long = 30_000L
    }
}
