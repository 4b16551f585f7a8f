package com.cymevio.android.data.local.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * One chat message row of the `messages` table. MessageRepositoryImpl writes direction
 * ("incoming"/"outgoing"), objectType ("Message"/"File"/"Hello") and lower-case statuses; the
 * MessageDao queries read isFromMe, type, burnOnRead and upper-case statuses. The last three
 * columns are derived from the first set when a row is built, and status compares without case,
 * so the DAO's 'SENT' or 'FAILED' match the repository's "sent" or "failed".
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["id"],
    indices = [Index("contactId"), Index("timestamp")]
)
data class MessageEntity(
    val id: String,
    val contactId: String,
    val content: String,
    val direction: String,
    @ColumnInfo(collate = ColumnInfo.NOCASE) val status: String,
    val objectType: String,
    val timestamp: Long,
    val isRead: Boolean = false,
    val readAtMs: Long? = null,
    val expirationMode: String? = null,
    val expiresAt: Long? = null,
    val totalDurationMs: Long? = null,
    val isEdited: Boolean = false,
    val confirmed: Boolean = false,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val fileMimeType: String? = null,
    @ColumnInfo(name = "localPath") val fileLocalPath: String? = null,
    val isFromMe: Boolean = direction == "outgoing",
    val type: String = objectType.lowercase(),
    val burnOnRead: Boolean = expirationMode == ContactEntity.EXPIRATION_BURN_ON_READ
)
