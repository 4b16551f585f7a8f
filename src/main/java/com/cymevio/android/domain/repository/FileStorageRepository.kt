package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.model.MediaLocation

import java.io.File

import kotlinx.coroutines.flow.Flow

/**
 * Repository for reading and writing file data.
 */
interface FileStorageRepository {

    /**
     * Read a file from storage as a flow of byte chunks.
     */
    fun readChunks(location: MediaLocation, chunkSize: Int): Flow<ByteArray>

    /**
     * Get the size of a file in bytes.
     */
    suspend fun getFileSize(location: MediaLocation): Long

    /**
     * Get the MIME type of a file (e.g., "image/jpeg", "video/mp4").
     */
    suspend fun getMimeType(location: MediaLocation): String?

    /**
     * Get the display name of a file.
     */
    suspend fun getFileName(location: MediaLocation): String?

    /**
     * Write incoming file data to storage and return the stored file.
     *
     * @param fileName Desired file name
     * @param chunks Ordered list of byte chunks to write
     * @return Stored file
     */
    suspend fun writeFile(fileName: String, chunks: List<ByteArray>): File

    /**
     * Delete a single file from transfer storage by name.
     *
     * @param fileName The exact filename to delete
     */
    suspend fun deleteTransferFile(fileName: String)

    /**
     * Delete files from transfer storage by their paths.
     *
     * @param paths List of paths to delete
     * @return Count of successfully deleted files
     */
    suspend fun deleteTransferFilesAtPaths(paths: List<String>): Int

    /**
     * Get all files from transfer storage.
     *
     * @return List of FileItem domain models
     */
    suspend fun getTransferFiles(): List<FileItem>

    /**
     * Get available disk space in bytes.
     */
    suspend fun getAvailableDiskSpace(): Long

    /**
     * Copy file data from a user-picked location (MediaLocation) to transfer storage.
     *
     * @param location User-picked file location
     * @param fileName Name of the stored file
     * @return Stored file in transfer storage
     */
    suspend fun copyToTransfers(location: MediaLocation, fileName: String): File

    // ========== Staging ==========

    /** Base staging root directory. */
    fun getStagingRoot(): File

    /** Transfers directory. */
    fun getTransfersDir(): File

    /**
     * Copy data from a user-picked location into the send staging area.
     *
     * @param location User-picked file location
     * @param fileName Name of the staged file
     * @return Path string of the staged data
     */
    suspend fun copyToSendStaging(location: MediaLocation, fileName: String): String

    /**
     * Assemble received segments into a final file on disk,
     * decrypting each segment with the provided function.
     *
     * @param fileName Name of the assembled file
     * @param fileId The file ID
     * @param segmentCodes Ordered segment indices to assemble
     * @param decryptSegment Function that takes encrypted bytes -> decrypted plaintext bytes
     * @return Completed File
     */
    suspend fun assembleFileFromDisk(
        fileName: String,
        fileId: String,
        segmentCodes: List<Int>,
        decryptSegment: (ByteArray) -> ByteArray
    ): File

    // ========== Segment Buffering ==========

    /**
     * Write segment data to disk.
     */
    suspend fun writeIncomingSegment(fileId: String, segmentCode: Int, data: ByteArray)

    /**
     * Read segment data from disk (used for reassembly).
     */
    suspend fun readIncomingSegment(fileId: String, segmentCode: Int): ByteArray?

    /**
     * Delete the staged data for a transfer (cleanup after reassembly or cancel).
     */
    suspend fun deleteIncomingTransfer(fileId: String)

    /**
     * Get the set of segmentCode values already on disk for a transfer.
     */
    suspend fun getReceivedSegmentCodes(fileId: String): Set<Int>

    // ========== Store-and-Forward ==========

    /**
     * Write store-and-forward payload to disk.
     * @return Relative path of the stored payload
     */
    suspend fun writeStoreForwardPayload(messageId: String, data: ByteArray): String

    /**
     * Read store-and-forward payload from disk.
     */
    suspend fun readStoreForwardPayload(relativePath: String): ByteArray?

    /**
     * Delete store-and-forward payload file from disk.
     */
    suspend fun deleteStoreForwardPayload(relativePath: String)

    /**
     * Get total size of store-and-forward file payloads on disk.
     */
    suspend fun getStoreForwardSizeBytes(): Long
}
