package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.cymevio.android.data.local.database.entities.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Oldest first. The Flow emits again whenever the messages table changes.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestamp ASC")
    fun observeMessagesForContact(contactId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestamp ASC")
    suspend fun getMessagesForContact(contactId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    suspend fun getById(messageId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    fun observeById(messageId: String): Flow<MessageEntity?>

    @Query("""
        SELECT * FROM messages
        WHERE contactId = :contactId
        ORDER BY timestamp DESC
        LIMIT 1
    """)
    /**
     * The newest row by timestamp. If two rows share that timestamp, which one comes back is not
     * fixed. Returns null when the contact has no messages.
     */
    suspend fun getLastMessage(contactId: String): MessageEntity?

    @Query("""
        SELECT * FROM messages
        WHERE contactId = :contactId
        ORDER BY timestamp DESC
        LIMIT 1
    """)
    fun observeLastMessage(contactId: String): Flow<MessageEntity?>

    /**
     * REPLACE deletes a row with a clashing key and inserts the new one, so every column comes
     * from the argument. Returns the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<MessageEntity>)

    @Update
    suspend fun update(message: MessageEntity)

    @Delete
    suspend fun delete(message: MessageEntity)

    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    suspend fun updateStatus(messageId: String, status: String)

    /** Atomic compare-and-set of the status. */
    @Query("UPDATE messages SET status = :newStatus WHERE id = :messageId AND status = :expectedCurrent")
    suspend fun updateStatusIfCurrentlyIs(messageId: String, newStatus: String, expectedCurrent: String): Int

    /**
     * Never overwrites DELIVERED, DECRYPTED or VERIFIED. Returns 0 when the row is already in one
     * of those states or the id does not exist.
     */
    @Query("UPDATE messages SET status = :newStatus WHERE id = :messageId AND status NOT IN ('DELIVERED','DECRYPTED','VERIFIED')")
    suspend fun updateStatusUnlessTerminal(messageId: String, newStatus: String): Int

    @Query("UPDATE messages SET status = :status, readAtMs = :readAtMs WHERE id = :messageId")
    suspend fun updateStatusWithReadAt(messageId: String, status: String, readAtMs: Long)

    /**
     * Only incoming, non-system rows still in RECEIVED move to DECRYPTED. Every row changed gets
     * the same readAtMs.
     */
    @Query("UPDATE messages SET status = 'DECRYPTED', readAtMs = :readAtMs WHERE contactId = :contactId AND isFromMe = 0 AND type != 'system' AND status IN ('RECEIVED')")
    suspend fun markAllIncomingAsRead(contactId: String, readAtMs: Long)

    /**
     * A FAILED row is never promoted to SENT. Returns the number of rows changed, so 0 means
     * nothing matched.
     */
    @Query("UPDATE messages SET status = 'SENT' WHERE id = :messageId AND contactId IS NOT NULL AND isFromMe = 1 AND type != 'system' AND status != 'FAILED'")
    suspend fun markConfirmedByMessageId(messageId: String): Int

    /**
     * Matches on the exact timestamp. Every outgoing row of this contact with that timestamp is
     * marked, not just one.
     */
    @Query("UPDATE messages SET status = 'SENT' WHERE contactId = :contactId AND timestamp = :timestampMs AND isFromMe = 1 AND type != 'system' AND status != 'FAILED'")
    suspend fun markConfirmedByTimestamp(contactId: String, timestampMs: Long): Int

    /**
     * Sets the confirmed flag that the outgoing status is read from (DELIVERED) on the rows
     * [markConfirmedByTimestamp] marks; rows already confirmed are not counted again.
     */
    @Query("UPDATE messages SET confirmed = :confirmed WHERE contactId = :contactId AND timestamp = :timestampMs AND isFromMe = 1 AND type != 'system' AND status != 'FAILED' AND confirmed != :confirmed")
    suspend fun setConfirmedByTimestamp(contactId: String, timestampMs: Long, confirmed: Boolean = true): Int

    /**
     * When several rows share the timestamp, any one of their ids may be returned.
     */
    @Query("SELECT id FROM messages WHERE contactId = :contactId AND timestamp = :timestampMs LIMIT 1")
    suspend fun getMessageIdByTimestamp(contactId: String, timestampMs: Long): String?

    @Query("DELETE FROM messages WHERE contactId = :contactId")
    suspend fun deleteAllForContact(contactId: String)

    /**
     * An empty list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM messages WHERE contactId IN (:contactIds)")
    suspend fun deleteAllForContacts(contactIds: List<String>)

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteById(messageId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /**
     * Null when the contact has no messages.
     */
    @Query("SELECT MAX(timestamp) FROM messages WHERE contactId = :contactId")
    suspend fun getLatestTimestamp(contactId: String): Long?

    @Query("SELECT COUNT(*) FROM messages")
    suspend fun getTotalCount(): Int

    @Query("SELECT COUNT(*) FROM messages WHERE contactId = :contactId")
    suspend fun getCountForContact(contactId: String): Int

    /**
     * Inclusive bound: a message stamped exactly readUpToMs is counted as read.
     */
    @Query("SELECT id FROM messages WHERE contactId = :contactId AND isFromMe = 1 AND type != 'system' AND type != 'read_receipt' AND status != 'FAILED' AND timestamp <= :readUpToMs")
    suspend fun getOutgoingMessageIdsForReadReceipt(contactId: String, readUpToMs: Long): List<String>

    @Query("SELECT * FROM messages WHERE contactId = :contactId AND status = 'PENDING' AND isFromMe = 1 AND type != 'system' AND contactId IS NOT NULL")
    suspend fun getPendingMessages(contactId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE contactId = :contactId AND status = 'FAILED' AND isFromMe = 1 AND type != 'system' AND contactId IS NOT NULL")
    suspend fun getFailedMessages(contactId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE status = :status")
    suspend fun getMessagesByStatus(status: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE contactId = :contactId AND timestamp > :timestamp ORDER BY timestamp ASC")
    suspend fun getMessagesAfter(contactId: String, timestamp: Long): List<MessageEntity>

    /**
     * Only file and video rows are removed. Other types stay whatever their age, and the cutoff is
     * strict.
     */
    @Query("DELETE FROM messages WHERE type IN ('file', 'video') AND timestamp < :cutoffTimestampMs")
    suspend fun deleteMessagesOlderThan(cutoffTimestampMs: Long): Int

    @Query("DELETE FROM messages WHERE type IN ('file', 'video')")
    suspend fun deleteAllFileMessages(): Int

    /**
     * Uses the same filter as deleteMessagesOlderThan, so the count equals what that call would
     * delete.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE type IN ('file', 'video') AND timestamp < :cutoffTimestampMs")
    suspend fun countMessagesOlderThan(cutoffTimestampMs: Long): Int

    @Query("SELECT * FROM messages WHERE type IN ('file', 'video') AND localPath IS NOT NULL ORDER BY timestamp DESC")
    suspend fun getAllFileMessages(): List<MessageEntity>

    /** All locally-persisted file/video message paths. */
    @Query("SELECT localPath FROM messages WHERE type IN ('file', 'video') AND localPath IS NOT NULL")
    suspend fun getAllFileLocalPaths(): List<String>

    @Query("SELECT * FROM messages WHERE type IN ('file', 'video') AND contactId = :contactId AND localPath IS NOT NULL ORDER BY timestamp DESC")
    suspend fun getFileMessagesForContact(contactId: String): List<MessageEntity>

    /**
     * Unlike getFileMessagesForContact, this also drops rows whose localPath is the empty string.
     */
    @Query("SELECT localPath FROM messages WHERE contactId = :contactId AND type IN ('file', 'video') AND localPath IS NOT NULL AND localPath != ''")
    suspend fun getAllFilePathsForContact(contactId: String): List<String>

    /**
     * Contacts with no file or video rows are absent from the result rather than reported with a
     * count of 0.
     */
    @Query("SELECT contactId, COUNT(*) AS fileCount, COALESCE(SUM(fileSize), 0) AS totalSize FROM messages WHERE type IN ('file', 'video') AND contactId IS NOT NULL GROUP BY contactId")
    suspend fun getFileStorageByContact(): List<ContactFileStats>

    /**
     * Deletes rows with these ids whatever their type. An empty list deletes nothing.
     */
    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    suspend fun deleteFileMessagesByIds(messageIds: List<String>): Int

    @Query("DELETE FROM messages WHERE contactId = :contactId AND type IN ('file', 'video')")
    suspend fun deleteFileMessagesForContact(contactId: String): Int

    /**
     * If lastViewedMessageId matches no row, the subquery is NULL, the comparison never holds, and
     * the result is null.
     */
    @Query("SELECT id FROM messages WHERE contactId = :contactId AND isFromMe = 0 AND type != 'system' AND timestamp > (SELECT timestamp FROM messages WHERE id = :lastViewedMessageId) ORDER BY timestamp ASC LIMIT 1")
    suspend fun getFirstUnreadMessageId(contactId: String, lastViewedMessageId: String?): String?

    @Query("SELECT COUNT(*) FROM messages WHERE contactId = :contactId AND isFromMe = 0 AND type != 'system' AND timestamp > (SELECT timestamp FROM messages WHERE id = :lastViewedMessageId)")
    suspend fun getUnreadCount(contactId: String, lastViewedMessageId: String?): Int

    /**
     * Only incoming rows still in RECEIVED count. Contacts with none are absent rather than 0.
     */
    @Query("SELECT contactId, COUNT(*) as count FROM messages WHERE isFromMe = 0 AND type != 'system' AND contactId IS NOT NULL AND status IN ('RECEIVED') GROUP BY contactId")
    suspend fun getAllUnreadCounts(): List<UnreadCountResult>

    /**
     * Newest first. Reverse the list for chronological display.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getRecentMessages(contactId: String, limit: Int): List<MessageEntity>

    /**
     * Incoming rows that have been read but whose expiry has not been set yet.
     */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND burnOnRead = 1 AND status = 'DECRYPTED' AND expiresAt IS NULL AND isFromMe = 0 AND type != 'system'")
    suspend fun getBurnOnReadMessagesNeedingExpiry(contactId: String): List<MessageEntity>

    @Query("UPDATE messages SET expiresAt = :expiresAt WHERE id = :messageId")
    suspend fun updateExpiresAt(messageId: String, expiresAt: Long)

    @Query("UPDATE messages SET expiresAt = NULL WHERE id = :messageId")
    suspend fun clearExpiresAt(messageId: String)

    @Query("SELECT * FROM messages WHERE id IN (:messageIds) AND burnOnRead = 1 AND status = 'DECRYPTED' AND expiresAt IS NULL")
    suspend fun getBurnOnReadMessagesWithoutExpiry(messageIds: List<String>): List<MessageEntity>

    /**
     * Strict comparison: a row whose expiresAt equals now survives this pass.
     */
    @Query("DELETE FROM messages WHERE expiresAt IS NOT NULL AND expiresAt < :now")
    suspend fun deleteExpiredByExpiresAt(now: Long): Int

    @Query("SELECT localPath FROM messages WHERE contactId = :contactId AND type IN ('file', 'video') AND expiresAt IS NOT NULL AND expiresAt < :now AND localPath IS NOT NULL AND localPath != ''")
    suspend fun getExpiredFilePathsByExpiresAtForContact(contactId: String, now: Long): List<String>

    @Query("SELECT DISTINCT contactId FROM messages WHERE expiresAt IS NOT NULL AND expiresAt < :now AND contactId IS NOT NULL")
    suspend fun getContactIdsWithExpiredMessages(now: Long): List<String>

    @Query("DELETE FROM messages WHERE contactId = :contactId AND expiresAt IS NOT NULL AND expiresAt < :now")
    suspend fun deleteExpiredByExpiresAtForContact(contactId: String, now: Long): Int

    /**
     * Only times strictly after now. Null when nothing is scheduled.
     */
    @Query("SELECT MIN(expiresAt) FROM messages WHERE expiresAt IS NOT NULL AND expiresAt > :now")
    suspend fun getNextExpirationTime(now: Long): Long?

    @Query("DELETE FROM messages WHERE contactId = :contactId AND expiresAt IS NOT NULL AND expiresAt < :now AND localPath NOT IN (:excludedPaths)")
    suspend fun deleteExpiredByExpiresAtForContactExcludingPaths(contactId: String, now: Long, excludedPaths: List<String>): Int

    /**
     * While excludedPaths is non-empty, rows with a NULL localPath are kept, because NULL NOT IN a
     * list is never true. With an empty list, every expired row goes.
     */
    @Query("DELETE FROM messages WHERE expiresAt IS NOT NULL AND expiresAt < :now AND localPath NOT IN (:excludedPaths)")
    suspend fun deleteExpiredByExpiresAtExcludingPaths(now: Long, excludedPaths: List<String>): Int

    /**
     * Any message type with a non-empty path. The per-contact variant limits this to file and
     * video.
     */
    @Query("SELECT localPath FROM messages WHERE expiresAt IS NOT NULL AND expiresAt < :now AND localPath IS NOT NULL AND localPath != ''")
    suspend fun getExpiredFilePathsByExpiresAt(now: Long): List<String>

    /**
     * type must be file or video and also equal objectType. Any other objectType returns nothing.
     */
    @Query("SELECT localPath FROM messages WHERE type IN ('file', 'video') AND timestamp < :cutoffTimestampMs AND localPath IS NOT NULL AND localPath != '' AND type = :objectType")
    suspend fun getExpiredFileLocalPaths(cutoffTimestampMs: Long, objectType: String): List<String>

    @Query("DELETE FROM messages WHERE type IN ('file', 'video') AND timestamp < :cutoffTimestampMs AND type = :objectType")
    suspend fun deleteMessagesOlderThanByType(cutoffTimestampMs: Long, objectType: String): Int

    /** Paths of rows of one objectType ("Message", "File") older than the cutoff (connection lifetime). */
    @Query("SELECT localPath FROM messages WHERE objectType = :objectType AND timestamp < :cutoffTimestampMs AND localPath IS NOT NULL AND localPath != ''")
    suspend fun getLocalPathsOlderThanByObjectType(cutoffTimestampMs: Long, objectType: String): List<String>

    /** Deletes rows of one objectType ("Message", "File") older than the cutoff (connection lifetime). */
    @Query("DELETE FROM messages WHERE objectType = :objectType AND timestamp < :cutoffTimestampMs")
    suspend fun deleteOlderThanByObjectType(cutoffTimestampMs: Long, objectType: String): Int

    /**
     * Every row tied at a contact's latest timestamp is returned, so a contact can appear more
     * than once. Contacts with no messages are absent.
     */
    @Query("SELECT * FROM messages AS m WHERE m.contactId IN (:contactIds) AND m.timestamp = (SELECT MAX(timestamp) FROM messages WHERE contactId = m.contactId)")
    suspend fun getLastMessagePerContact(contactIds: List<String>): List<MessageEntity>
}
