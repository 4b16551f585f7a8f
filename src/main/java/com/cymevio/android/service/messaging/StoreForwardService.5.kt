package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository,
    private val fileStoreForwardService: FileStoreForwardService,
    private val fileStorageRepository: FileStorageRepository
) {
    enum class FailureReason {
        ATTEMPTS_EXHAUSTED,
        TTL_EXPIRED,
        ACK_TIMEOUT
    }

    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards against concurrent flush calls — only one retry loop runs at a time. */
    private val isFlushing = AtomicBoolean(false)

    /** Coalesces rapid flush requests while a loop is active. */
    private val pendingFlushRequest = AtomicBoolean(false)

    /** One mutex per contact, serializing file retries. */
    private val fileRetryMutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Clear all queued messages for a contact (entries for the conversation and payload files).
     */
    suspend fun clearQueuedMessages(contactId: String) {
        val queued = queuedMessageRepository.getByContactId(contactId)
        for (entry in queued) {
            if (entry.isFileBacked()) {
                try {
                    fileStorageRepository.deleteStoreForwardPayload(entry.encryptedContent)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed file delete is only logged, and the remaining entries and the rows
                    // are still cleared.
                    Log.w("StoreForwardService", "Failed to delete staging file for ${entry.id}: ${e.message}")
                }
            }
        }
        // Rows are deleted after the files because each file's location is read from the row's
        // encryptedContent.
        queuedMessageRepository.deleteByContactId(contactId)
    }


    // ── File Store-and-Forward ─────────────────────────────────────────────────

    /**
     * Queue encoded file segments for store-and-forward delivery.
     */
    suspend fun queueFile(contactId: String, fileId: String, fileName: String, fileType: String, encodedSegments: List<Pair<Int, String>>, originalMessageId: String? = null) =
        fileStoreForwardService.queueFile(contactId, fileId, fileName, fileType, encodedSegments, originalMessageId)

    /** Check if free storage is sufficient for a staging cycle. */
    suspend fun checkFileStagingCapacity(estimatedFileSize: Long) =
        fileStoreForwardService.checkFileStagingCapacity(estimatedFileSize)

    /** Write a single file segment to staging storage. */
    suspend fun writeFileStagingSegment(fileId: String, segmentCode: Int, data: ByteArray): String =
        fileStoreForwardService.writeFileStagingSegment(fileId, segmentCode, data)

    /** Delete the entire staging directory for a file ID. */
    suspend fun deleteFileStagingDir(fileId: String) =
        fileStoreForwardService.deleteFileStagingDir(fileId)

    /**
     * Create the QueuedMessage metadata row for file staging.
     */
    suspend fun queueFileMetadata(
        contactId: String,
        fileId: String,
        fileName: String,
        fileType: String,
        nSegments: Int,
        segmentPaths: List<String>,
        originalMessageId: String? = null
    ) = fileStoreForwardService.queueFileMetadata(contactId, fileId, fileName, fileType, nSegments, segmentPaths, originalMessageId)

    /**
     * Retry delivery of file-backed store-and-forward entries for a contact.
     *
     * A per-contact mutex keeps concurrent retry triggers from running at the same time.
     */
    suspend fun retryQueuedFiles(contactId: String): Int {
        // The ConcurrentMap form of getOrPut stores the first mutex created, so racing callers for
        // one contact share it.
        val lock = fileRetryMutexes.getOrPut(contactId) { Mutex() }
        return lock.withLock { fileStoreForwardService.retryQueuedFiles(contactId) }
    }

    /** Clear all file-backed staging entries for a contact. */
    suspend fun clearQueuedFiles(contactId: String) =
        fileStoreForwardService.clearQueuedFiles(contactId)

    /**
     * Reset the queued entry for an original message ID so it can be retried.
     */
    suspend fun resetForRetry(originalMessageId: String) {
        queuedMessageRepository.resetForRetry(
            originalMessageId = originalMessageId,
            now = System.currentTimeMillis()
        )
    }

    // ── Flush Orchestration ────────────────────────────────────────────────────

    /**
     * Run the retry loop, or mark a pending request if a loop is already running.
     * The loop repeats while new requests arrived during a pass.
     */
    suspend fun requestFlush() {
        // Only the caller that flips the flag from false to true runs the loop; later callers set
        // the pending flag and return without waiting for delivery.
        if (!isFlushing.compareAndSet(false, true)) {
            pendingFlushRequest.set(true)
            return
        }
        try {
            var passes = 0
            do {
                // Cleared before the pass, so a request arriving mid-pass sets it again and the
                // loop condition runs one more pass.
                pendingFlushRequest.set(false)
                awaitHydration()
                passes++
                retryAllQueuedMessages()
            } while (pendingFlushRequest.compareAndSet(true, false))
        } finally {
            // In finally, so an exception or cancellation in a pass cannot leave the flag stuck
            // and block every later flush.
            isFlushing.set(false)
        }
    }

    /**
     * Increment attempts after an acknowledgement timeout. Schedules another
     * retry if attempts remain, otherwise reports a permanent failure.
     */
    suspend fun handleAckTimeout(originalMessageId: String, contactId: String) {
        val queued = queuedMessageRepository.getByOriginalMessageId(originalMessageId) ?: return

        // With the limit of 3, stored attempts 0 and 1 lead to a retry; stored attempts 2 becomes
        // 3 and reports a permanent failure.
        val newAttempts = queued.attempts + 1
        if (newAttempts < 3) {
            val backoff = calculateBackoffMs(newAttempts)
            val nextRetryAt = System.currentTimeMillis() + backoff
            queuedMessageRepository.incrementAttempts(queued.id, nextTryAt = nextRetryAt)
            // Retry once the backoff has elapsed
            scope.launch {
                delay(calculateBackoffMs(newAttempts))
                requestFlush()
            }
        } else {
            // A next-try time of 0 goes with an exhausted entry, which gets no further scheduled
            // flush from here.
            queuedMessageRepository.incrementAttempts(queued.id, nextTryAt = 0L)
            notifyPermanentFailure(queued, FailureReason.ACK_TIMEOUT)
        }
    }

}
