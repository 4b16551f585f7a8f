package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.dao.QueuedMessageDao
import com.cymevio.android.data.local.database.entities.QueuedMessageEntity
import com.cymevio.android.domain.model.QueuedMessage
import com.cymevio.android.domain.repository.QueuedMessageRepository
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class QueuedMessageRepositoryImpl @Inject constructor(
    private val queuedMessageDao: QueuedMessageDao
) : QueuedMessageRepository {
    
    override suspend fun insert(message: QueuedMessage) {
        queuedMessageDao.insert(
            QueuedMessageEntity(
                id = message.id,
                contactId = message.contactId,
                encryptedContent = message.encryptedContent,
                originalMessageId = message.originalMessageId,
                createdAt = message.createdAt,
                attempts = message.attempts,
                lastAttemptAt = message.lastAttemptAt,
                expiresAt = message.expiresAt,
                nextRetryAt = message.nextRetryAt,
                firstQueuedAt = message.firstQueuedAt
            )
        )
    }
    
    /**
     * A missing row stays null rather than throwing, and a found row is mapped to the domain type.
     */
    override suspend fun getById(id: String): QueuedMessage? {
        return queuedMessageDao.getById(id)?.toDomain()
    }
    
    override suspend fun getByContactId(contactId: String): List<QueuedMessage> {
        return queuedMessageDao.getByContactId(contactId).map { it.toDomain() }
    }
    
    /**
     * The caller computes nextRetryAt, and this method does no backoff arithmetic of its own.
     */
    override suspend fun incrementAttempts(id: String, nextRetryAt: Long) {
        // The DAO's second parameter keeps its default value
        queuedMessageDao.incrementAttempts(id, nextRetryAt = nextRetryAt)
    }
    
    override suspend fun delete(id: String) {
        queuedMessageDao.delete(id)
    }
    
    override suspend fun deleteByContactId(contactId: String) {
        queuedMessageDao.deleteByContactId(contactId)
    }
    
    override suspend fun deleteByOriginalMessageId(originalMessageId: String) {
        queuedMessageDao.deleteByOriginalMessageId(originalMessageId)
    }
    
    /**
     * There are three separate expiry sweeps, each taking a different argument: a cutoff time
     * here, the current time in deleteExpiredByExpiresAt and an attempt limit in
     * deleteExceededAttempts. Which column each one compares is decided by the DAO.
     */
    override suspend fun deleteExpired(cutoffTime: Long) {
        queuedMessageDao.deleteExpired(cutoffTime)
    }
    
    override suspend fun deleteExceededAttempts(maxAttempts: Int) {
        queuedMessageDao.deleteExceededAttempts(maxAttempts)
    }
    
    override suspend fun deleteExpiredByExpiresAt(now: Long) {
        queuedMessageDao.deleteExpiredByExpiresAt(now)
    }
    
    override suspend fun getCountByContactId(contactId: String): Int {
        return queuedMessageDao.getCountByContactId(contactId)
    }
    
    override suspend fun getCount(): Int {
        return queuedMessageDao.getCount()
    }
    
    override suspend fun getContactIdsWithQueuedMessages(): List<String> {
        return queuedMessageDao.getContactIdsWithQueuedMessages()
    }
    
    /**
     * Both limits go straight to the DAO, which decides which rows qualify and what the attempt
     * count is reset to.
     */
    override suspend fun resetAllAttempts(maxAttempts: Int, ttlCutoffMs: Long) {
        queuedMessageDao.resetAllAttempts(maxAttempts, ttlCutoffMs)
    }
    
    /**
     * This method only reads paths and removes no rows or files. A cleanup caller therefore has to
     * pair it with the matching delete methods, using the same cutoff, limit and time so both
     * select the same rows.
     */
    override suspend fun getExpiredFileBackedPaths(cutoffTime: Long, maxAttempts: Int, now: Long): List<String> {
        return queuedMessageDao.getExpiredFileBackedPaths(cutoffTime, maxAttempts, now)
    }
    
    override suspend fun resetForRetry(originalMessageId: String, nowMs: Long) {
        queuedMessageDao.resetForRetry(originalMessageId, nowMs)
    }
    
    override suspend fun getExpiredByFirstQueuedAt(cutoffMs: Long, maxAttempts: Int): List<QueuedMessage> {
        return queuedMessageDao.getExpiredByFirstQueuedAt(cutoffMs, maxAttempts).map { it.toDomain() }
    }
    
    override suspend fun getActivePending(maxAttempts: Int, ttlCutoffMs: Long): List<QueuedMessage> {
        return queuedMessageDao.getActivePending(maxAttempts, ttlCutoffMs).map { it.toDomain() }
    }
    
    /**
     * Returns at most one message, while getAllByOriginalMessageId returns every match. When
     * several rows share the id, the DAO query decides which single row comes back.
     */
    override suspend fun getByOriginalMessageId(originalMessageId: String): QueuedMessage? {
        return queuedMessageDao.getByOriginalMessageId(originalMessageId)?.toDomain()
    }
    
    override suspend fun getAllByOriginalMessageId(originalMessageId: String): List<QueuedMessage> {
        return queuedMessageDao.getAllByOriginalMessageId(originalMessageId).map { it.toDomain() }
    }
    
    // Extension: Convert entity to domain model
    private fun QueuedMessageEntity.toDomain(): QueuedMessage {
        // This mirrors the mapping in insert, so every stored field reaches the domain object by
        // the same name with no conversion or defaulting.
        return QueuedMessage(
            id = id,
            contactId = contactId,
            encryptedContent = encryptedContent,
            originalMessageId = originalMessageId,
            createdAt = createdAt,
            attempts = attempts,
            lastAttemptAt = lastAttemptAt,
            expiresAt = expiresAt,
            nextRetryAt = nextRetryAt,
            firstQueuedAt = firstQueuedAt
        )
    }
}
