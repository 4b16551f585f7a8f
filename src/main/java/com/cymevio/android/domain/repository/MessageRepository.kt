/*
 * Declares the message store behind chat, file sharing and expiry: per-contact flows, status
 * changes, unread tracking, expiry queries and deletions. Expiry takes two forms. One is a
 * per-message expiresAt compared against a now passed in by the caller. The other is an age cutoff
 * filtered by objectType. Callers that also remove files from disk can first read local paths
 * through the matching get*Paths query and then delete the rows.
 */
package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ChatStorageInfo
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus

import kotlinx.coroutines.flow.Flow

interface MessageRepository {
    fun observeMessagesForContact(contactId: String): Flow<List<ChatMessage>>
    fun observeLastMessage(contactId: String): Flow<ChatMessage?>
    /**
     * With the defaults there is no expiration mode and the duration is 0.0 seconds. The stored
     * ChatMessage is returned rather than Unit.
     */
    suspend fun sendMessage(
        contactId: String,
        content: String,
        expirationMode: ExpirationMode? = null,
        expirationDurationSeconds: Double = 0.0
    ): ChatMessage
    suspend fun receiveMessage(message: ChatMessage): Boolean
    suspend fun markMessageAsRead(id: String, readAtMs: Long)
    suspend fun updateMessageStatus(id: String, status: MessageStatus)
    /**
     * Both conditional updates return a Boolean instead of throwing, so callers can tell whether
     * the status was written. The next variant also takes an expected current status.
     */
    suspend fun updateStatusUnlessTerminal(messageId: String, newStatus: MessageStatus): Boolean
    /**
     * This lookup uses a contact and a timestamp instead of a message id, and returns an Int.
     */
    suspend fun markMessageConfirmed(contactId: String, timestampMs: Long): Int
    suspend fun updateStatusIfCurrentlyIs(messageId: String, newStatus: MessageStatus, expectedCurrent: MessageStatus): Boolean
    suspend fun updateExpiresAt(messageId: String, expiresAt: Long)
    suspend fun clearExpirationMetadata(messageId: String)
    suspend fun deleteExpiredByExpiresAt(now: Long): Int
    /**
     * The result is nullable, so having no next expiry is reported as null rather than as a
     * sentinel time.
     */
    suspend fun getNextExpirationTime(now: Long): Long?
    suspend fun saveFileMessage(
        contactId: String,
        fileName: String,
        fileSize: Long,
        fileMimeType: String,
        fileLocalPath: String,
        direction: MessageDirection,
        status: MessageStatus,
        timestamp: Long = System.currentTimeMillis(),
        protocolTimestamp: Long? = null,
        expirationMode: ExpirationMode? = null,
        expirationDurationSeconds: Double? = null,
        expiresAt: Long? = null
    ): ChatMessage

    // Storage operations
    suspend fun getAllSharedFiles(): List<com.cymevio.android.domain.model.FileItem>
    suspend fun getSharedFilesForContact(contactId: String): List<com.cymevio.android.domain.model.FileItem>
    suspend fun getFileStorageByContact(): List<ChatStorageInfo>

    suspend fun getUnreadCount(contactId: String): Int
    suspend fun getAllUnreadCounts(): Map<String, Int>
    suspend fun markAllAsReadForContacts(contactIds: List<String>)
    /**
     * Returns the unread count and a nullable String together in one call. The String has the same
     * nullable shape as getFirstUnreadMessageId.
     */
    suspend fun getUnreadState(contactId: String): Pair<Int, String?>
    suspend fun getFirstUnreadMessageId(contactId: String): String?

    // Deletion operations
    suspend fun deleteMessageById(messageId: String)
    suspend fun deleteMessagesForContact(contactId: String)
    suspend fun getAllFilePathsForContact(contactId: String): List<String>
    suspend fun getAllFileLocalPaths(): List<String>

    /** Mark multiple messages as read. */
    suspend fun markMessagesAsRead(ids: List<String>, readAtMs: Long)

    /**
     * One query selects burn-on-read messages from the given ids, the other selects them for a
     * whole contact. Each picks messages that have no expiry yet.
     */
    suspend fun getBurnOnReadMessagesWithoutExpiry(messageIds: List<String>): List<ChatMessage>
    suspend fun getBurnOnReadMessagesNeedingExpiry(contactId: String): List<ChatMessage>

    /**
     * Age cleanup takes a cutoff in ms and an objectType. countMessagesOlderThan takes no type, so
     * its count can cover more rows than a single typed delete removes.
     */
    suspend fun deleteExpiredMessagesByType(cutoffTimestampMs: Long, objectType: String): Int
    suspend fun countMessagesOlderThan(cutoffTimestampMs: Long): Int
    suspend fun getExpiredFileLocalPaths(cutoffTimestampMs: Long, objectType: String): List<String>

    /** Delete file messages matching given IDs. */
    suspend fun deleteFileMessagesByIds(messageIds: List<String>): Int

    /** Delete all file messages from all contacts. */
    suspend fun deleteAllFileMessages(): Int

    /** Get local file paths of messages whose expiry time has passed. */
    suspend fun getExpiredFilePathsByExpiresAt(now: Long): List<String>

    /**
     * Selects outgoing message ids for a contact up to readUpToMs, the range a read receipt
     * covers.
     */
    suspend fun getOutgoingMessageIdsForReadReceipt(contactId: String, readUpToMs: Long): List<String>
    suspend fun getMessageById(messageId: String): ChatMessage?
    suspend fun getContactIdsWithExpiredMessages(now: Long): List<String>
    /**
     * The per-contact forms pair with getContactIdsWithExpiredMessages: fetch the contacts for a
     * given now, then run deletes and path reads for each contact with that same now.
     */
    suspend fun deleteExpiredByExpiresAtForContact(contactId: String, now: Long): Int
    suspend fun getExpiredFilePathsByExpiresAtForContact(contactId: String, now: Long): List<String>

    /**
     * Variants that leave messages with the given file paths in place.
     */
    suspend fun deleteExpiredByExpiresAtExcludingPaths(now: Long, excludedPaths: List<String>): Int
    suspend fun deleteExpiredByExpiresAtForContactExcludingPaths(contactId: String, now: Long, excludedPaths: List<String>): Int

    /**
     * Look up messageId by (contactId, timestamp). Returns null when no
     * matching message exists.
     */
    suspend fun getMessageIdByTimestamp(contactId: String, timestampMs: Long): String?

    // Shared conversation history operations
    suspend fun deleteSharedFilesForContact(contactId: String): Int
}
