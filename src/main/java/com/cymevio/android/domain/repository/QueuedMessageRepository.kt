package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.QueuedMessage

/**
 * Repository interface for queued message persistence.
 * Handles queuing of outgoing messages when peer is offline.
 */
interface QueuedMessageRepository {

    /**
     * Insert a new queued message into the database.
     */
    suspend fun insert(message: QueuedMessage)

    /**
     * Get all queued messages for a specific contact.
     */
    suspend fun getByContactId(contactId: String): List<QueuedMessage>

    /**
     * Get a queued message by ID, or null.
     */
    suspend fun getById(id: String): QueuedMessage?

    /**
     * Get all pending messages across all contacts.
     * @param maxAttempts Maximum number of delivery attempts.
     * @param ttlCutoffMs Absolute cutoff timestamp.
     */
    suspend fun getActivePending(maxAttempts: Int, ttlCutoffMs: Long): List<QueuedMessage>

    /**
     * Delete a specific queued message by ID.
     */
    suspend fun delete(id: String)

    /**
     * Delete all queued messages for a contact.
     */
    suspend fun deleteByContactId(contactId: String)

    /**
     * Delete all queued messages that exceeded the attempt limit.
     * @param maxAttempts Maximum attempts threshold.
     */
    suspend fun deleteExceededAttempts(maxAttempts: Int)

    /**
     * Drop the queued rows sharing [originalMessageId].
     */
    suspend fun deleteByOriginalMessageId(originalMessageId: String)

    /**
     * Return the queued message whose `originalMessageId == [originalMessageId]`,
     * or null.
     */
    suspend fun getByOriginalMessageId(originalMessageId: String): QueuedMessage?

    /**
     * Return every queued row matching [originalMessageId]. Empty list
     * means no rows at all.
     */
    suspend fun getAllByOriginalMessageId(originalMessageId: String): List<QueuedMessage>

    /**
     * Reset the attempt counter of the queued rows whose
     * `originalMessageId == [originalMessageId]`, using [nowMs] as the
     * current time.
     */
    suspend fun resetForRetry(originalMessageId: String, nowMs: Long)

    /**
     * Increment the attempt counter for a queued message.
     */
    suspend fun incrementAttempts(id: String, nextRetryAt: Long = 0L)

    /**
     * Reset the retry count of pending rows.
     */
    suspend fun resetAllAttempts(maxAttempts: Int, ttlCutoffMs: Long)

    /**
     * Get the total count of pending queued messages.
     */
    suspend fun getCount(): Int

    /**
     * Get the count of pending queued messages for a specific contact.
     */
    suspend fun getCountByContactId(contactId: String): Int

    /**
     * Delete queued messages older than the specified cutoff time.
     * @param cutoffTime Timestamp in milliseconds.
     */
    suspend fun deleteExpired(cutoffTime: Long)

    /**
     * Delete queued messages whose expiry time has passed [now].
     */
    suspend fun deleteExpiredByExpiresAt(now: Long)

    /**
     * Return the file-backed paths of expired queued messages.
     */
    suspend fun getExpiredFileBackedPaths(cutoffTime: Long, maxAttempts: Int, now: Long): List<String>

    /**
     * Return every contact_id with at least one queued row.
     */
    suspend fun getContactIdsWithQueuedMessages(): List<String>

    /**
     * Return queued rows first queued before [cutoffMs], filtered by
     * [maxAttempts].
     */
    suspend fun getExpiredByFirstQueuedAt(cutoffMs: Long, maxAttempts: Int): List<QueuedMessage>
}
