/*
 * Converts queued file transfers and their segments between domain objects and database rows
 * through the DAO, and clears staging directories when a contact's queue is cancelled. A file row
 * is inserted on its own with its segment count. Its segment rows are inserted separately, each
 * paired with a path that the caller supplies. Reads map rows back to domain objects. Rows can be
 * removed per file, per contact, by expiry or attempt limit, or all at once.
 */
package com.cymevio.android.data.repository

import android.util.Log
import com.cymevio.android.data.local.database.dao.QueuedFileDao
import com.cymevio.android.data.local.database.entities.QueuedFileEntity
import com.cymevio.android.data.local.database.entities.QueuedFileSegmentEntity
import com.cymevio.android.domain.model.FileSegment
import com.cymevio.android.domain.model.FileTransfer
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileTransferRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Database-backed file transfer queue repository.
 */
@Singleton
class FileTransferRepositoryImpl @Inject constructor(
    private val queuedFileDao: QueuedFileDao,
    private val fileStagingStorage: FileStagingStorage
) : FileTransferRepository {

    companion object {
        private const val TAG = "FileTransferRepo"
    }

    override suspend fun insertQueuedFile(file: FileTransfer) {
        queuedFileDao.insertFile(
            QueuedFileEntity(
                fileId = file.id,
                contactId = file.contactId,
                fileName = file.fileName,
                fileType = file.mimeType,
                nSegments = file.nSegments,
                originalMessageId = file.originalMessageId
            )
        )
    }

    override suspend fun insertSegments(
        fileId: String,
        segments: List<FileSegment>,
        segmentPathProvider: suspend (Int) -> String?
    ) {
        // A segment whose path provider returns null is skipped, but the other segments keep their
        // list index. For three segments with no path for index 1, only indices 0 and 2 are
        // stored, so stored indices can have gaps.
        val entities = segments.mapIndexedNotNull { index, segment ->
            QueuedFileSegmentEntity(
                fileId = fileId,
                segmentIndex = index,
                segmentCode = segment.segmentCode.toLong(),
                segmentPath = segmentPathProvider(index) ?: return@mapIndexedNotNull null
            )
        }
        queuedFileDao.insertSegments(entities)
    }

    /**
     * The segment code is stored as a Long and narrowed back with toInt. Each result pairs the
     * segment with its stored path, in the order the DAO returns them.
     */
    override suspend fun getSegmentsForFile(fileId: String): List<Pair<FileSegment, String>> =
        queuedFileDao.getSegmentsForFile(fileId)
            .map { FileSegment(it.fileId, it.segmentCode.toInt()) to it.segmentPath }

    override suspend fun deleteQueuedFile(fileId: String) {
        queuedFileDao.deleteFile(fileId)
    }

    override suspend fun getExpiredFiles(before: Long): List<FileTransfer> =
        queuedFileDao.getExpiredFiles(before).map { it.toDomain() }

    override suspend fun getPendingFiles(): List<FileTransfer> =
        queuedFileDao.getPendingFiles().map { it.toDomain() }

    override suspend fun getPendingFilesForContact(contactId: String): List<FileTransfer> =
        queuedFileDao.getPendingFilesForContact(contactId).map { it.toDomain() }

    override suspend fun incrementAttempts(fileId: String) {
        queuedFileDao.incrementAttempts(fileId)
    }

    /**
     * Returns the sum of both delete counts, so 2 expired rows plus 1 row over the attempt limit
     * gives 3.
     */
    override suspend fun deleteExpired(): Int =
        queuedFileDao.deleteExpired() + queuedFileDao.deleteExceededAttempts()

    override suspend fun deleteAll() {
        queuedFileDao.deleteAll()
    }

    override suspend fun getFileIdsForContact(contactId: String): List<String> =
        queuedFileDao.getFileIdsForContact(contactId)

    override suspend fun deleteQueuedFilesByContact(contactId: String) {
        queuedFileDao.deleteFilesForContact(contactId)
    }

    override suspend fun cancelQueuedFilesForContact(contactId: String) {
        // The ids are read before the rows are deleted, because the staging cleanup below needs
        // them once the rows are gone.
        val fileIds = queuedFileDao.getFileIdsForContact(contactId)
        queuedFileDao.deleteFilesForContact(contactId)
        // Staging cleanup is best effort; cancellation still propagates.
        fileIds.forEach { fileId ->
            try {
                fileStagingStorage.deleteFileStagingDir(fileId)
            } catch (e: CancellationException) {
                // Coroutine cancellation uses this exception type, so it is caught first and
                // rethrown instead of reaching the generic handler below.
                throw e
            } catch (e: Exception) {
                // Only the first 8 characters of the id are logged. A failure on one directory
                // does not stop cleanup of the rest.
                Log.w(TAG, "Failed to delete staging dir for ${fileId.take(8)}: ${e.message}")
            }
        }
    }

    /**
     * toSet drops any duplicate ids the DAO returns.
     */
    override suspend fun getAllFileIds(): Set<String> =
        queuedFileDao.getAllFileIds().toSet()

    override suspend fun getContactIdsWithQueuedFiles(): List<String> =
        queuedFileDao.getContactIdsWithQueuedFiles()

    /**
     * The row has no field for the third constructor argument, so every mapped transfer gets 0L
     * there.
     */
    private fun QueuedFileEntity.toDomain() = FileTransfer(
        fileId,
        fileName,
        0L,
        fileType,
        contactId,
        nSegments,
        originalMessageId
    )
}
