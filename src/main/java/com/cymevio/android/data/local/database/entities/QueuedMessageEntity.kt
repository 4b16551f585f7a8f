package com.cymevio.android.data.local.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.util.UUID

@Entity(
    tableName = "queued_messages",
    primaryKeys = ["id"]
)
/**
 * Id defaults to a fresh random UUID, so each construction without an explicit id gets a distinct
 * primary key, while copy() keeps the id. createdAt defaults to construction time and is the TTL
 * anchor when firstQueuedAt is null.
 */
data class QueuedMessageEntity(
    val id: String = UUID.randomUUID().toString(),
    val contactId: String,
    val encryptedContent: String,
    val originalMessageId: String? = null,        // ID of the original Message record
    @ColumnInfo(name = "queuedAt") val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    val lastAttemptAt: Long? = null,
    val expiresAt: Long? = null,
    // Epoch ms of the next scheduled retry. 0 = immediately eligible.
    val nextRetryAt: Long = 0L,
    // Epoch ms of the moment this message was first enqueued; anchors the TTL when set.
    @ColumnInfo(name = "pendingFirstQueuedAt") val firstQueuedAt: Long? = null,
    // The store-forward/ path of a file-backed row, read by QueuedMessageDao; null for inline rows.
    val filePath: String? = encryptedContent.takeIf { it.startsWith("store-forward/") }
) {
    /** True when the ciphertext lives on disk in store-forward/ rather than encryptedContent inline. */
    fun isFileBacked(): Boolean = encryptedContent.startsWith("store-forward/")

    /** TTL anchor = firstQueuedAt when set, else createdAt. */
    val ttlAnchorMs: Long get() = firstQueuedAt ?: createdAt

    companion object {
        // 72h max age of a queued message. 72h × 3_600_000 = 259_200_000 ms.
        const val MAX_AGE_MS: Long = 72L * 3_600_000L
    }
}
