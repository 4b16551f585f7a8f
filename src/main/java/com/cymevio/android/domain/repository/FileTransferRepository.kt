/*
 * Declares the store for queued outgoing file transfers and the FileSegment pieces kept for each
 * file. Both kinds of record are linked by fileId, and queue rows can also be found by contactId.
 */
package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.FileSegment
import com.cymevio.android.domain.model.FileTransfer

interface FileTransferRepository {
    // Queue management
    suspend fun insertQueuedFile(file: FileTransfer)
    suspend fun getPendingFiles(): List<FileTransfer>
    suspend fun getPendingFilesForContact(contactId: String): List<FileTransfer>
    suspend fun deleteQueuedFile(fileId: String)
    suspend fun deleteQueuedFilesByContact(contactId: String)
    suspend fun incrementAttempts(fileId: String)
    /**
     * deleteExpired takes no cutoff and reports a count, while getExpiredFiles takes an explicit
     * before timestamp, so the two need not share one notion of expiry.
     */
    suspend fun deleteExpired(): Int
    suspend fun getExpiredFiles(before: Long): List<FileTransfer>
    suspend fun getFileIdsForContact(contactId: String): List<String>
    suspend fun cancelQueuedFilesForContact(contactId: String)
    /**
     * Returns a Set, so repeated ids collapse into one entry.
     */
    suspend fun getAllFileIds(): Set<String>
    suspend fun getContactIdsWithQueuedFiles(): List<String>
    suspend fun deleteAll()

    // Segment management
    suspend fun insertSegments(
        fileId: String,
        segments: List<FileSegment>,
        segmentPathProvider: suspend (segmentIndex: Int) -> String?
    )
    suspend fun getSegmentsForFile(fileId: String): List<Pair<FileSegment, String>>
}
