package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.QueuedMessage
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository,
    private val fileStoreForwardService: FileStoreForwardService,
    private val fileStorageRepository: FileStorageRepository,
    private val fileTransferResumeManager: FileTransferResumeManager
) {
    companion object {
        private const val TAG = "StoreForwardService"
    }

    /**
     * Contacts are retried one after another, and the result is the sum of each contact's count.
     * It returns 0 without logging when nothing is queued.
     */
    suspend fun retryAllQueuedMessages(): Int {
        val contactIds = queuedMessageRepository.getContactIdsWithQueuedMessages()
        if (contactIds.isEmpty()) return 0

        Log.i(TAG, "Retrying queued messages for ${contactIds.size} contacts")
        var totalSuccess = 0
        for (contactId in contactIds) {
            totalSuccess += retryQueuedMessages(contactId)
        }
        Log.i(TAG, "Bulk retry complete: $totalSuccess messages delivered")
        return totalSuccess
    }

    suspend fun cleanupExpired() {
        // One timestamp serves both queries, so the rows whose payload files are deleted are the
        // rows removed below.
        val currentTime = System.currentTimeMillis()
        val expiringPaths = queuedMessageRepository.getExpiredFileBackedPaths(
            Long.MIN_VALUE,
            Int.MAX_VALUE,
            currentTime
        )
        // Files go before rows: the rows hold the only record of these paths.
        for (path in expiringPaths) {
            try {
                fileStorageRepository.deleteStoreForwardPayload(path)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops. Any other failure is only
                // logged, so one bad file does not block the rest or the row deletion.
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to delete staged payload: ${e.message}")
            }
        }
        queuedMessageRepository.deleteExpiredByExpiresAt(
            currentTimeMs = currentTime
        )
        fileStoreForwardService.cleanupExpiredFiles()
        fileTransferResumeManager.cleanupExpiredPartials()
    }

    /**
     * Get the number of queued messages for a contact.
     */
    suspend fun getQueuedMessageCount(contactId: String): Int {
        return queuedMessageRepository.getCountByContactId(contactId)
    }

    /**
     * Get the total number of queued messages across all contacts.
     */
    suspend fun getTotalQueuedMessageCount(): Int {
        return queuedMessageRepository.getCount()
    }

    /** Exposes the FileStoreForwardService. */
    fun getFileStoreForward(): FileStoreForwardService = fileStoreForwardService

    /**
     * Remove a file_backed message's temp file and DB record.
     */
    suspend fun removeQueuedMessage(messageId: String) {
        val message = queuedMessageRepository.getById(messageId)
        // For file-backed messages, encryptedContent holds the staged payload path, not the
        // content itself.
        if (message != null && message.isFileBacked) {
            // Delete the staging file
            try {
                fileStorageRepository.deleteStoreForwardPayload(message.encryptedContent)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to delete staging file for $messageId: ${e.message}")
            }
        }
        // The row is deleted even if the message was not found or its file could not be removed.
        queuedMessageRepository.delete(messageId)
    }

    /**
     * Purge all queued entries that share the given original message id,
     * deleting the staged payloads of file-backed entries first.
     */
    suspend fun purgeByOriginalMessageId(originalMessageId: String) {
        val entries = queuedMessageRepository.getAllByOriginalMessageId(
            originalMessageId = originalMessageId
        )
        entries.count { it.isFileBacked }
        for (entry in entries) {
            if (entry.isFileBacked) {
                // Failures other than cancellation are silently ignored, and the rows are still
                // purged.
                try {
                    fileStorageRepository.deleteStoreForwardPayload(entry.encryptedContent)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
        queuedMessageRepository.deleteByOriginalMessageId(originalMessageId = originalMessageId)
    }

    /**
     * Alias for purging queued rows by originalMessageId.
     */
    suspend fun removeBackupByOriginalMessageId(originalMessageId: String) {
        purgeByOriginalMessageId(
            originalMessageId = originalMessageId
        )
    }

}
