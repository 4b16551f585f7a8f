package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.FileSegment
import com.cymevio.android.domain.model.FileTransfer
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileTransferRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Manages queued file transfers waiting for contact reconnection.
 * Stores file segment metadata in the database and data segments on disk.
 */
@Singleton
class FileQueueManager @Inject constructor(
    private val fileTransferRepository: FileTransferRepository,
    private val fileStagingStorage: FileStagingStorage
) {
    companion object {
        private const val TAG = "FileQueueManager"
        const val MAX_QUEUE_SIZE_BYTES = 500L * 1024 * 1024 // 500MB
    }

    // File IDs whose segments are written to staging but whose metadata row is not inserted yet.
    private val pendingStagingIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Queue a file for later delivery.
     * Checks disk space before writing.
     *
     * @param originalMessageId The messageId from the parent share message (for matching sendAcks).
     */
    suspend fun queueFile(
        contactId: String,
        fileId: String,
        fileName: String,
        fileType: String,
        encodedSegments: List<Pair<Int, String>>,
        originalMessageId: String? = null
    ) {
        // This sums string lengths in chars, while segments are written as UTF-8 bytes. The two
        // match only for ASCII data.
        val totalEncodedBytes = encodedSegments.sumOf { it.second.length.toLong() }

        ensureStagingCapacity(
            estimatedStagedBytes = totalEncodedBytes,
            capacityError = "File staging queue full (500MB limit)"
        )

        // Require twice the staged size to be free on disk
        val availableSpace = fileStagingStorage.getAvailableDiskSpace()
        // Halving the free space avoids doubling the staged size. Example: 300MB free and 200MB
        // staged gives 150 < 200, so it throws "300MB available, need 400MB".
        if (availableSpace / 2 < totalEncodedBytes) {
            val availableMB = availableSpace / 1024 / 1024
            val requiredMB = totalEncodedBytes * 2 / 1024 / 1024
            throw MessagingException("Insufficient disk space: ${availableMB}MB available, need ${requiredMB}MB")
        }

        val segments = encodedSegments.map { (segmentNumber, _) ->
            FileSegment(
                fileId = fileId,
                segmentCode = segmentNumber
            )
        }

        // Both capacity checks run before this block, so a rejection there leaves no database rows
        // or staging files behind.
        try {
            val fileTransfer = FileTransfer(
                id = fileId,
                fileName = fileName,
                fileSize = totalEncodedBytes,
                mimeType = fileType,
                contactId = contactId,
                nSegments = encodedSegments.size,
                originalMessageId = originalMessageId
            )

            fileTransferRepository.insertQueuedFile(fileTransfer)
            // The callback gets a list index, not a segment number, so encodedSegments must stay
            // in the same order as the segments list built from it.
            fileTransferRepository.insertSegments(fileId, segments) { index ->
                val (segmentNumber, encodedData) = encodedSegments[index]
                fileStagingStorage.writeFileStagingSegment(fileId, segmentNumber, encodedData.toByteArray(Charsets.UTF_8))
            }
        } catch (e: CancellationException) {
            // Roll back partial state even though the coroutine is cancelled
            withContext(NonCancellable) {
                // Wrapped in runCatching so a failing cleanup step can neither skip the other step
                // nor replace the exception being rethrown.
                runCatching { fileTransferRepository.deleteQueuedFile(fileId) }
                runCatching { fileStagingStorage.deleteFileStagingDir(fileId) }
            }
            // Cleanup runs first, then the cancellation is rethrown so the caller still sees the
            // coroutine as cancelled.
            throw e
        } catch (e: Exception) {
            runCatching { fileTransferRepository.deleteQueuedFile(fileId) }
            runCatching { fileStagingStorage.deleteFileStagingDir(fileId) }
            throw e
        }

        // Logged only in debug builds, with IDs cut to 8 chars.
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "File queued for contact: ${contactId.take(8)}... (fileId: ${fileId.take(8)}, segments: ${encodedSegments.size})")
        }
    }

    /**
     * Pre-write capacity validation for file transfers.
     * Throws if there is insufficient staging space or disk space.
     */
    suspend fun checkFileStagingCapacity(estimatedFileSize: Long) {
        // The staged size is estimated as three times the file size. Example: a 100MB file needs
        // 300MB of staging room and 600MB free disk.
        val estimatedStagedBytes = estimatedFileSize * 3

        ensureStagingCapacity(
            estimatedStagedBytes = estimatedStagedBytes,
            capacityError = "File staging queue full (500MB limit)"
        )

        // Require twice the staged size to be free on disk
        val availableSpace = fileStagingStorage.getAvailableDiskSpace()
        if (availableSpace / 2 < estimatedStagedBytes) {
            val availableMB = availableSpace / 1024 / 1024
            val requiredMB = 2 * estimatedStagedBytes / 1024 / 1024
            throw MessagingException("Insufficient disk space: ${availableMB}MB available, need ${requiredMB}MB")
        }
    }

    /**
     * Expired files are purged only when the queue would exceed the limit, and the size is then
     * read again.
     */
    private suspend fun ensureStagingCapacity(estimatedStagedBytes: Long, capacityError: String) {
        val currentSize = fileStagingStorage.getFileStagingSizeBytes()
        if (currentSize + estimatedStagedBytes <= MAX_QUEUE_SIZE_BYTES) {
            return
        }

        Log.w(TAG, "File staging full (${currentSize / 1024 / 1024}MB). Cleaning expired first.")
        cleanupExpiredFiles()

        val newSize = fileStagingStorage.getFileStagingSizeBytes()
        if (newSize + estimatedStagedBytes > MAX_QUEUE_SIZE_BYTES) {
            throw MessagingException(capacityError)
        }
    }

    /**
     * Write a file staging segment to disk without inserting database queue rows.
     */
    suspend fun writeFileStagingSegment(fileId: String, segmentNumber: Int, data: ByteArray): String {
        pendingStagingIds.add(fileId)
        return fileStagingStorage.writeFileStagingSegment(fileId, segmentNumber, data)
    }

    /**
     * Delete a file staging directory from disk.
     */
    suspend fun deleteFileStagingDir(fileId: String) {
        pendingStagingIds.remove(fileId)
        fileStagingStorage.deleteFileStagingDir(fileId)
    }

    /**
     * Queue file metadata in the database with pre-written segment paths.
     */
    suspend fun queueFileMetadata(
        contactId: String,
        fileId: String,
        fileName: String,
        fileType: String,
        nSegments: Int,
        segmentPaths: List<String>,
        originalMessageId: String? = null
    ) {
        // Segment numbers run 0 until nSegments, and segmentPaths is read by the same index. It
        // must hold at least nSegments entries.
        val segments = (0 until nSegments).map { segmentNumber ->
            FileSegment(
                fileId = fileId,
                segmentCode = segmentNumber
            )
        }

        val fileTransfer = FileTransfer(
            id = fileId,
            fileName = fileName,
            fileSize = 0,
            mimeType = fileType,
            contactId = contactId,
            nSegments = nSegments,
            originalMessageId = originalMessageId
        )

        try {
            fileTransferRepository.insertQueuedFile(fileTransfer)
            // Unlike queueFile, a failure here is not rolled back, and the transfer row already
            // inserted stays in place.
            fileTransferRepository.insertSegments(fileId, segments) { index -> segmentPaths[index] }
        } finally {
            pendingStagingIds.remove(fileId)
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "File metadata queued: ${fileId.take(8)}, $nSegments segments for ${contactId.take(8)}...")
        }
    }

    /**
     * Clear all queued files for a contact.
     */
    suspend fun clearQueuedFiles(contactId: String) {
        // Get file IDs to delete staging directories first
        val fileIds = fileTransferRepository.getFileIdsForContact(contactId)
        // A directory that fails to delete is logged and skipped, and the database rows are still
        // removed. The leftover directory is then an orphan that cleanupExpiredFiles deletes.
        fileIds.forEach { fileId ->
            try {
                fileStagingStorage.deleteFileStagingDir(fileId)
            } catch (e: Exception) {
                // Rethrown so the generic catch never swallows coroutine cancellation.
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to delete staging dir for ${fileId.take(8)}: ${e.message}")
            }
        }

        // Delete database records
        fileTransferRepository.deleteQueuedFilesByContact(contactId)
    }

    /**
     * Get all contact IDs with queued files.
     */
    suspend fun getContactIdsWithQueuedFiles(): List<String> {
        return fileTransferRepository.getContactIdsWithQueuedFiles()
    }

    /**
     * Remove expired file transfers and clean up orphaned staging directories
     * for files no longer in the DB.
     */
    suspend fun cleanupExpiredFiles() {
        // Remove expired file transfers from DB
        fileTransferRepository.deleteExpired()

        // Clean orphaned staging directories. Listed before the pending and valid IDs are read, so
        // a send that finishes queueing in between is among the valid IDs.
        val stagingIds = fileStagingStorage.listFileStagingIds()
        val pendingSnapshot = pendingStagingIds.toSet()
        val validFileIds = fileTransferRepository.getAllFileIds()

        // Expired rows are deleted before the valid IDs are read, so their staging directories
        // count as orphans here.
        stagingIds.forEach { fileId ->
            if (fileId !in validFileIds && fileId !in pendingSnapshot && fileId !in pendingStagingIds) {
                try {
                    fileStagingStorage.deleteFileStagingDir(fileId)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.w(TAG, "Failed to delete orphaned staging dir for ${fileId.take(8)}: ${e.message}")
                }
            }
        }
    }
}
