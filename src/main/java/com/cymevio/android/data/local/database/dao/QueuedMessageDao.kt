/*
 * Room data access for queued messages, keyed by id and grouped by contactId and
 * originalMessageId. A row's TTL clock starts at pendingFirstQueuedAt, or at queuedAt when that is
 * null, and a row stops being retried once attempts reach the caller's cap. getActivePending and
 * getExpiredByFirstQueuedAt split the under-cap rows on the TTL cutoff, the reset queries send
 * rows back to attempt zero, and the deletes prune by queuedAt, expiresAt or attempts.
 */
package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cymevio.android.data.local.database.entities.QueuedMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface QueuedMessageDao {
    /**
     * The Flow re-emits whenever Room sees queued_messages change, newest first.
     */
    @Query("SELECT * FROM queued_messages WHERE contactId = :contactId ORDER BY queuedAt DESC")
    fun observeByContactId(contactId: String): Flow<List<QueuedMessageEntity>>

    @Query("SELECT * FROM queued_messages WHERE contactId = :contactId ORDER BY queuedAt DESC")
    suspend fun getByContactId(contactId: String): List<QueuedMessageEntity>

    /** Rows that are neither terminally failed nor TTL-expired. NULL
     *  pendingFirstQueuedAt falls back to queuedAt. */
    @Query(
        "SELECT * FROM queued_messages " +
        "WHERE attempts < :maxAttempts " +
        "AND COALESCE(pendingFirstQueuedAt, queuedAt) > :ttlCutoffMs " +
        "ORDER BY queuedAt ASC"
    )
    /**
     * With ttlCutoffMs 1000, a row with null pendingFirstQueuedAt and queuedAt 1200 is returned;
     * one with pendingFirstQueuedAt 900 is not, even if its queuedAt is later.
     */
    suspend fun getActivePending(
        maxAttempts: Int,
        ttlCutoffMs: Long
    ): List<QueuedMessageEntity>

    @Query("SELECT COUNT(*) FROM queued_messages WHERE contactId = :contactId")
    suspend fun getCountByContactId(contactId: String): Int

    @Query("SELECT * FROM queued_messages WHERE id = :id")
    suspend fun getById(id: String): QueuedMessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: QueuedMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<QueuedMessageEntity>)

    /**
     * Leaving nextRetryAt out writes 0 to it; each call raises attempts by exactly one.
     */
    @Query("UPDATE queued_messages SET attempts = attempts + 1, lastAttemptAt = :timestamp, nextRetryAt = :nextRetryAt WHERE id = :id")
    suspend fun incrementAttempts(id: String, timestamp: Long = System.currentTimeMillis(), nextRetryAt: Long = 0)

    @Query("DELETE FROM queued_messages WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT DISTINCT contactId FROM queued_messages")
    suspend fun getContactIdsWithQueuedMessages(): List<String>

    @Query("DELETE FROM queued_messages WHERE contactId = :contactId")
    suspend fun deleteByContactId(contactId: String)

    @Query("DELETE FROM queued_messages WHERE attempts >= :maxAttempts")
    suspend fun deleteExceededAttempts(maxAttempts: Int)

    /**
     * Uses raw queuedAt, not the pendingFirstQueuedAt fallback, so a row restarted by
     * resetForRetry can still be deleted here by its original queue time.
     */
    @Query("DELETE FROM queued_messages WHERE queuedAt < :cutoffTime")
    suspend fun deleteExpired(cutoffTime: Long)

    @Query("SELECT * FROM queued_messages WHERE queuedAt > :cutoffTime AND attempts < :maxAttempts")
    suspend fun getRetryableMessages(maxAttempts: Int, cutoffTime: Long): List<QueuedMessageEntity>

    /**
     * Among under-cap rows this is the complement of getActivePending: the TTL test is <= here and
     * > there, so each such row lands in exactly one.
     */
    @Query("SELECT * FROM queued_messages WHERE COALESCE(pendingFirstQueuedAt, queuedAt) <= :cutoffMs AND attempts < :maxAttempts")
    suspend fun getExpiredByFirstQueuedAt(cutoffMs: Long, maxAttempts: Int): List<QueuedMessageEntity>

    /**
     * Matches the same three conditions as deleteExceededAttempts, deleteExpired and
     * deleteExpiredByExpiresAt, skipping null or empty paths, so the files behind those rows can
     * be handled apart from the rows.
     */
    @Query("SELECT filePath FROM queued_messages WHERE (attempts >= :maxAttempts OR queuedAt < :cutoffTime OR (expiresAt IS NOT NULL AND expiresAt < :now)) AND filePath IS NOT NULL AND filePath != ''")
    suspend fun getExpiredFileBackedPaths(cutoffTime: Long, maxAttempts: Int, now: Long): List<String>

    @Query("DELETE FROM queued_messages")
    suspend fun deleteAll()

    /**
     * Revives only rows that hit the cap but are still inside the TTL; nextRetryAt and
     * pendingFirstQueuedAt are left unchanged.
     */
    @Query("UPDATE queued_messages SET attempts = 0, lastAttemptAt = 0 WHERE attempts >= :maxAttempts AND COALESCE(pendingFirstQueuedAt, queuedAt) > :ttlCutoffMs")
    suspend fun resetAllAttempts(maxAttempts: Int, ttlCutoffMs: Long)

    /**
     * Affects every row sharing originalMessageId and restarts its TTL clock at nowMs, so
     * getActivePending treats it as freshly queued.
     */
    @Query("UPDATE queued_messages SET attempts = 0, lastAttemptAt = 0, nextRetryAt = 0, pendingFirstQueuedAt = :nowMs WHERE originalMessageId = :originalMessageId")
    suspend fun resetForRetry(originalMessageId: String, nowMs: Long)

    /**
     * With no ORDER BY, which row comes back when several share the id is left to SQLite.
     */
    @Query("SELECT * FROM queued_messages WHERE originalMessageId = :originalMessageId LIMIT 1")
    suspend fun getByOriginalMessageId(originalMessageId: String): QueuedMessageEntity?

    @Query("SELECT * FROM queued_messages WHERE originalMessageId = :originalMessageId")
    suspend fun getAllByOriginalMessageId(originalMessageId: String): List<QueuedMessageEntity>

    @Query("DELETE FROM queued_messages WHERE originalMessageId = :originalMessageId")
    suspend fun deleteByOriginalMessageId(originalMessageId: String)

    @Query("DELETE FROM queued_messages WHERE expiresAt IS NOT NULL AND expiresAt < :now")
    suspend fun deleteExpiredByExpiresAt(now: Long)

    @Query("SELECT * FROM queued_messages")
    fun observeAll(): Flow<List<QueuedMessageEntity>>

    @Query("SELECT * FROM queued_messages")
    suspend fun getAll(): List<QueuedMessageEntity>

    @Query("SELECT COUNT(*) FROM queued_messages")
    suspend fun getCount(): Int
}
