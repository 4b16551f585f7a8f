package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.FileSegment
import com.cymevio.android.domain.model.FileTransfer
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay

/**
 * A missing message, or one whose `expiresAt` is at or before [now], counts as expired.
 */
fun isMessageExpiredForFileQueue(message: ChatMessage?, now: Long): Boolean {
    if (message == null) return true
    // A message with no expiresAt never counts as expired here.
    return message.expiresAt?.let { it <= now } ?: false
}

/**
 * Store-and-Forward service for file transfers.
 *
 * Queued files are kept as segments in staging storage, with their metadata in the
 * file queue, and are delivered when the contact can be reached again.
 *
 * @see FileQueueManager for capacity and staging storage concerns
 * @see FileTransferRepository for file queue persistence
 * @see FileStagingStorage for disk staging
 */
@Singleton
class FileStoreForwardService @Inject constructor(
    private val fileQueueManager: FileQueueManager,
    private val fileTransferRepository: FileTransferRepository,
    private val fileStagingStorage: FileStagingStorage,
    private val messagingConnectionManager: MessagingConnectionManager,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository
) {

    companion object {
        private const val TAG = "FileStoreForward"
        /** Storage budget for queued file staging, in bytes. */
        const val MAX_QUEUE_SIZE_BYTES = 500L * 1024 * 1024
        /**
         * This is the pause between files in a retry pass. Divided by 10, it is also the 100 ms
         * poll interval while waiting for a session.
         */
        private const val RETRY_DELAY_MS = 1000L
    }

    // --- Delegation to FileQueueManager (capacity + staging storage) ---

    /** Queue a file for store-and-forward delivery (encoded segments). */
    suspend fun queueFile(
        contactId: String, fileId: String, fileName: String, fileType: String,
        encodedSegments: List<Pair<Int, String>>,
        originalMessageId: String? = null
    ) = fileQueueManager.queueFile(contactId, fileId, fileName, fileType, encodedSegments, originalMessageId)

    /** Check if staging dir can accommodate a file of the given size. */
    suspend fun checkFileStagingCapacity(estimatedFileSize: Long) = fileQueueManager.checkFileStagingCapacity(estimatedFileSize)

    /** Write a single file segment to staging disk. */
    suspend fun writeFileStagingSegment(fileId: String, segmentCode: Int, data: ByteArray): String =
        fileQueueManager.writeFileStagingSegment(fileId, segmentCode, data)

    /** Delete the staging directory for a file. */
    suspend fun deleteFileStagingDir(fileId: String) = fileQueueManager.deleteFileStagingDir(fileId)

    /** Queue file metadata and segment paths. */
    suspend fun queueFileMetadata(
        contactId: String, fileId: String, fileName: String, fileType: String,
        nSegments: Int, segmentPaths: List<String>,
        originalMessageId: String? = null
    ) = fileQueueManager.queueFileMetadata(
        contactId, fileId, fileName, fileType, nSegments, segmentPaths, originalMessageId
    )

    /** Delete all queued files for a contact. */
    suspend fun clearQueuedFiles(contactId: String) = fileQueueManager.clearQueuedFiles(contactId)

    suspend fun getContactIdsWithQueuedFiles(): List<String> =
        fileQueueManager.getContactIdsWithQueuedFiles()

    suspend fun cleanupExpiredFiles() {
        // Files tied to an expired message are removed first, then the manager's own expiry rules
        // run.
        cleanupFilesExpiredByOriginalMessage()
        fileQueueManager.cleanupExpiredFiles()
    }

    /**
     * Discards every queued file whose original message has reached its local
     * deadline for the file queue.
     */
    private suspend fun cleanupFilesExpiredByOriginalMessage() {
        // One timestamp is used for the whole sweep, so every file is judged against the same
        // moment.
        val now = System.currentTimeMillis()
        for (contactId in fileQueueManager.getContactIdsWithQueuedFiles()) {
            // Cancellation is rethrown. Any other listing failure skips only this contact, so the
            // sweep goes on.
            val pendingFiles = try {
                fileTransferRepository.getPendingFilesForContact(contactId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Failed to list queued files for ${contactId.take(8)}: ${e.message}")
                continue
            }
            for (file in pendingFiles) {
                if (isExpiredByOriginalMessage(file.originalMessageId, now)) {
                    discardExpiredQueuedFile(file.id, "periodic cleanup")
                }
            }
        }
    }

    private suspend fun isExpiredByOriginalMessage(
        originalMessageId: String?,
        now: Long
    ): Boolean {
        // A file with no original message never expires by this rule and is left to
        // FileQueueManager's own cleanup.
        if (originalMessageId == null) return false
        return isMessageExpiredForFileQueue(messageRepository.getMessageById(originalMessageId), now)
    }

    /**
     * The two deletes are attempted independently, so a failed staging delete still lets the queue
     * row go, and the reverse. Cancellation is rethrown so that a cancelled coroutine is not
     * logged as a failed delete.
     */
    private suspend fun discardExpiredQueuedFile(fileId: String, source: String) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Discarding expired queued file ${fileId.take(8)} ($source)")
        }
        try {
            fileStagingStorage.deleteFileStagingDir(fileId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete staging for expired file ${fileId.take(8)}: ${e.message}")
        }
        try {
            fileTransferRepository.deleteQueuedFile(fileId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete queue row for expired file ${fileId.take(8)}: ${e.message}")
        }
    }

    /**
     * Retry queued files for a contact.
     * Deletes successfully delivered files.
     * Returns the count of successfully delivered files.
     */
    suspend fun retryQueuedFiles(contactId: String): Int {
        // [GATE-P4-SEND] Queued files are only retried for mutually verified peers.
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            if (BuildConfig.DEBUG) {
                Log.w(TAG, "[GATE-P4-SEND] skipping queued file retry: " +
                    "contact not mutually verified ${contactId.take(8)}…")
            }
            return 0
        }

        val pendingFiles = fileTransferRepository.getPendingFilesForContact(contactId)
        if (pendingFiles.isEmpty()) {
            return 0
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Retrying ${pendingFiles.size} queued files for contact: ${contactId.take(8)}...")
        }

        var successCount = 0

        for (file in pendingFiles) {
            try {
                if (isExpiredByOriginalMessage(file.originalMessageId, System.currentTimeMillis())) {
                    discardExpiredQueuedFile(file.id, "retry")
                    continue
                }

                // Attempts are counted before the segment and connection checks, so a retry that
                // cannot connect still counts as an attempt.
                fileTransferRepository.incrementAttempts(file.id)

                val segments = fileTransferRepository.getSegmentsForFile(file.id)
                // A file with no segments is removed but not counted as delivered.
                if (segments.isEmpty()) {
                    Log.w(TAG, "No segments for file ${file.id.take(8)}, removing")
                    fileStagingStorage.deleteFileStagingDir(file.id)
                    fileTransferRepository.deleteQueuedFile(file.id)
                    continue
                }

                // Ensure connection
                val connected = messagingConnectionManager.ensureConnection(contactId)
                if (!connected) {
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "Cannot connect for file retry: ${contactId.take(8)}...")
                    }
                    // Skipping here also skips the one-second pause between files. The next file
                    // calls ensureConnection again.
                    continue
                }

                // Wait for session ready (100ms * 50 = 5s max)
                var waitAttempts = 0
                // The loop can stop at the attempt cap with no session, so the check below decides
                // whether to send.
                while (!messagingConnectionManager.hasConnection(contactId) && waitAttempts < 50) {
                    delay(RETRY_DELAY_MS / 10)
                    waitAttempts++
                }
                if (!messagingConnectionManager.hasConnection(contactId)) {
                    if (BuildConfig.DEBUG) {
                        Log.w(TAG, "Connection timeout for file retry: ${contactId.take(8)}...")
                    }
                    continue
                }

                // The expiry is checked again here because connecting and waiting for the session
                // can take several seconds, and the original message may pass its deadline in that
                // time.
                if (isExpiredByOriginalMessage(
                        file.originalMessageId,
                        System.currentTimeMillis()
                    )
                ) {
                    discardExpiredQueuedFile(file.id, "retry post-connect")
                    continue
                }

                // Read pre-encoded segments from staging disk
                var allSent = true
                // Segments go out in the order the repository returns them. The first missing or
                // failed segment stops this file and keeps its staging and queue row. The next
                // retry sends every segment again from the start.
                for ((segment, _) in segments) {
                    val encodedBytes = fileStagingStorage.readFileStagingSegment(file.id, segment.segmentCode)
                    if (encodedBytes == null) {
                        Log.w(TAG, "Staging file missing for ${file.id.take(8)}/${segment.segmentCode}")
                        allSent = false
                        break
                    }

                    try {
                        // Staged segments hold already encoded text, so the bytes are read back as
                        // a UTF-8 string for sending.
                        val encodedData = String(encodedBytes, Charsets.UTF_8)
                        messagingConnectionManager.sendFileSegment(contactId, encodedData)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Log.e(TAG, "Failed to send segment ${segment.segmentCode} of ${file.id.take(8)}", e)
                        allSent = false
                        break
                    }

                    delay(50) // Small delay between segments
                }

                // Only a full send removes the staging and the row and marks the original message
                // SENT. If the status update fails, it is logged and the queue entry is not
                // restored.
                if (allSent) {
                    // Clean up disk staging and queue entry after successful delivery
                    fileStagingStorage.deleteFileStagingDir(file.id)
                    fileTransferRepository.deleteQueuedFile(file.id)
                    successCount++

                    file.originalMessageId?.let { msgId ->
                        try {
                            messageRepository.updateMessageStatus(msgId, MessageStatus.SENT)
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            Log.w(TAG, "Failed to update message status for ${msgId.take(8)}: ${e.message}")
                        }
                    }

                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "Queued file delivered: ${file.id.take(8)} to ${contactId.take(8)}...")
                    }
                }

                // Delay between files
                delay(RETRY_DELAY_MS)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure in one file is logged and the loop moves on to the next file.
                Log.e(TAG, "Failed to deliver queued file: ${file.id.take(8)}", e)
            }
        }

        if (BuildConfig.DEBUG) {
            // The total counts all pending files, including those discarded as expired or skipped.
            Log.i(TAG, "File retry complete: $successCount/${pendingFiles.size} delivered")
        }

        return successCount
    }

    /**
     * Finds a pending queued file for the contact by file name.
     * Returns the queued file metadata and its staged segments, or null if there is
     * no match, the file has expired, or it has no segments.
     */
    suspend fun findQueuedFileForResume(
        contactId: String,
        fileName: String
    ): Pair<FileTransfer, List<Pair<FileSegment, String>>>? {
        val pendingFiles = fileTransferRepository.getPendingFilesForContact(contactId)
        // When several queued files share this name, only the first one the repository returns is
        // resumed.
        val queuedFile = pendingFiles.firstOrNull { it.fileName == fileName } ?: return null
        if (isExpiredByOriginalMessage(queuedFile.originalMessageId, System.currentTimeMillis())) {
            discardExpiredQueuedFile(queuedFile.id, "resume")
            return null
        }
        val segments = fileTransferRepository.getSegmentsForFile(queuedFile.id)
        // Unlike the retry path, a file with no segments is left in the queue here.
        if (segments.isEmpty()) return null
        return queuedFile to segments
    }

    /**
     * Sends staged file segments to a contact as part of a resume.
     * Segments listed in [skipSegmentCodes] are not re-sent (peer already has them).
     * Returns true if all remaining segments were sent successfully, false on any failure.
     *
     * On full success: deletes the staging dir and the queue entry.
     */
    suspend fun sendResumeSegments(
        contactId: String,
        fileId: String,
        segments: List<Pair<FileSegment, String>>,
        skipSegmentCodes: Set<Int>
    ): Boolean {
        var allSent = true
        for ((segment, _) in segments) {
            // Segments the peer already holds are neither read from staging nor sent.
            if (skipSegmentCodes.contains(segment.segmentCode)) continue

            val encodedBytes = fileStagingStorage.readFileStagingSegment(
                fileId, segment.segmentCode
            )
            if (encodedBytes == null) {
                Log.w(TAG, "Staging file missing for resume: ${fileId.take(8)}/${segment.segmentCode}")
                allSent = false
                break
            }

            try {
                val encodedData = String(encodedBytes, Charsets.UTF_8)
                messagingConnectionManager.sendFileSegment(contactId, encodedData)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to send resume segment ${segment.segmentCode}: ${e.message}")
                allSent = false
                break
            }

            // Wait for the send buffer to drain before the next segment.
            if (!messagingConnectionManager.awaitBufferDrain(contactId)) {
                // Not drained — back off instead of hot-looping.
                delay(50)
            }
        }

        // On any failure the staging dir and queue row are kept, so the resume can be tried again.
        if (!allSent) return false

        fileStagingStorage.deleteFileStagingDir(fileId)
        fileTransferRepository.deleteQueuedFile(fileId)
        return true
    }
}
