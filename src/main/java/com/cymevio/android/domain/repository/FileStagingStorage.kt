/*
 * Stores staged file data as segments addressed by fileId and segmentCode, with deletion per
 * fileId or for all staged data, plus size and free-space queries.
 */
package com.cymevio.android.domain.repository

/** Filesystem operations for sender-side file staging */
interface FileStagingStorage {
    suspend fun writeFileStagingSegment(fileId: String, segmentCode: Int, data: ByteArray): String
    suspend fun readFileStagingSegment(fileId: String, segmentCode: Int): ByteArray?
    suspend fun deleteFileStagingDir(fileId: String)
    suspend fun getAvailableDiskSpace(): Long
    suspend fun getFileStagingSizeBytes(): Long
    suspend fun deleteAllFileStagingData()
    suspend fun listFileStagingIds(): List<String>
}
