package com.cymevio.android.service.messaging

import android.net.Uri
import android.util.Log

import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.ReceiveResult
import com.cymevio.android.domain.model.TransferMode
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.util.toMediaLocation

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Coordinates file transfer: prepare segments, send via callback, receive and assemble.
 *
 * Delegates actual I/O to [FileStorageRepository] and encrypt/decrypt to [FileTransferProtocol].
 */
@Singleton
class FileTransferService @Inject constructor(
    private val fileStorageRepository: FileStorageRepository,
    private val encryptionService: EncryptionService,
    private val userPreferencesRepository: UserPreferencesRepository,
    @PublishedApi internal val fileTransferProtocol: FileTransferProtocol
) {
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Per-transfer metadata kept in a single value so a compute() block
     * updates it atomically.
     *
     * Concurrency:
     * - [receivedCodes] is mutable. It is updated while holding the
     *   per-fileId Mutex in [receiveLocks].
     * - [nSegments], [secret] and [mode] are immutable; [fileName] and
     *   [senderExpiration] may be updated as later segments arrive.
     */
    private class IncomingTransferMeta(
        val nSegments: Int,
        val receivedCodes: MutableSet<Int>,
        var fileName: String,
        val secret: String,
        val mode: TransferMode,
        @Volatile var senderExpiration: ExpirationPayload? = null,
    )

    // Per-transfer metadata keyed by fileId
    private val incomingMeta = ConcurrentHashMap<String, IncomingTransferMeta>()

    /**
     * Per-fileId Mutex serializing segment receipt for the same fileId.
     */
    private val receiveLocks = ConcurrentHashMap<String, Mutex>()

    data class FileMetadata(
        val fileName: String,
        val fileSize: Long,
        val mimeType: String?
    )

    /**
     * Result of assembling a fully-received incoming file.
     */
    data class AssembledIncomingFile(
        val file: File,
        val senderExpiration: ExpirationPayload?
    )

    companion object {
        private const val TAG = "FileTransferService"

        /**
         * Upper bound for nSegments and the multiplier used to pack
         * nSegments and index into a segment code:
         * `segmentCode = nSegments * MAXIMUM_SEGMENT_COUNT + index`.
         */
        val MAXIMUM_SEGMENT_COUNT: Int = 1_000_000

        /** Maximum nSegments that can produce a valid segmentCode within Int range.
         *  2^31 / 1M = 2147, so nSegments in [1, 2147] is safe. */
        const val MAX_SAFE_SEGMENT_COUNT = 2147

        /**
         * Encodes nSegments and index into a single segmentCode.
         * Format: segmentCode = nSegments * MAXIMUM_SEGMENT_COUNT + index
         *
         * @throws IllegalArgumentException if nSegments exceeds safe Int range (> 2147 for 1M multiplier)
         */
        fun computeSegmentCode(nSegments: Int, index: Int): Int {
            // Only the upper bound is checked here; nSegments and index are not otherwise
            // validated.
            require(nSegments <= MAX_SAFE_SEGMENT_COUNT) {
                "Segment count exceeds safe Int range: $nSegments"
            }
            // Worked example: nSegments 3 and index 2 give 3_000_002. With nSegments capped at
            // 2147 and indices up to nSegments, the largest code is 2_147_002_147, which is under
            // Int.MAX_VALUE (2_147_483_647).
            return nSegments * MAXIMUM_SEGMENT_COUNT + index
        }

        /**
         * Decodes segmentCode back into nSegments and index.
         */
        fun parseSegmentCode(segmentCode: Int): Pair<Int, Int> {
            // This is the inverse of computeSegmentCode for index < MAXIMUM_SEGMENT_COUNT:
            // 3_000_002 gives (3, 2).
            val nSegments = segmentCode / MAXIMUM_SEGMENT_COUNT
            // Use rem (%) not floorMod — receiveSegment() validates segmentCode >= 0 before calling this.
            val index = segmentCode % MAXIMUM_SEGMENT_COUNT
            return Pair(nSegments, index)
        }
    }

    /**
     * Prepare file for sending by splitting into encrypted segments.
     *
     * Uses [FileStorageRepository.readChunks] to read at chunk-size offsets, producing
     * exactly one transfer segment per chunk. The chunk size from user preferences
     * is also used as the transfer segment size.
     *
     * @param uri SAF document URI of the file to transfer
     * @param secret Transfer secret for encryption
     * @param mode Transfer mode
     * @param skipIndices Set of segment indices to skip (already received by peer) for resume support.
     *   Skipped segments are still read to advance to the correct chunk position; only the
     *   encrypt step is skipped.
     */
    fun prepareFileSegments(
        uri: Uri,
        secret: String,
        mode: TransferMode = TransferMode.SECURE,
        skipIndices: Set<Int> = emptySet()
    ): Flow<FileTransferProgress> = flow {
        try {
            val fileSize = fileStorageRepository.getFileSize(uri.toMediaLocation())
            val preferences = userPreferencesRepository.userPreferences.first()
            // chunkSize is in KB, and zero or negative falls back to 16, i.e. 16_384 bytes.
            // Preferences are read once, so a change mid-transfer does not alter the segment size.
            val chunkSizeBytes = preferences.chunkSize.let { if (it > 0) it else UserPreferences.DEFAULT_CHUNK_SIZE } * 1024L // KB to bytes, default 16 if unset
            // An empty file also ends here, because a size of 0 is treated like an unknown size.
            if (fileSize <= 0) {
                emit(FileTransferProgress.Failed("Cannot determine file size"))
                return@flow
            }
            val maxSegments = MAXIMUM_SEGMENT_COUNT
            val maxSize = maxSegments.toLong() * chunkSizeBytes.toLong()
            // The limit is MAXIMUM_SEGMENT_COUNT chunks, e.g. 1_000_000 * 16_384 = 16_384_000_000
            // bytes at the default chunk size. A count above MAX_SAFE_SEGMENT_COUNT passes here,
            // but computeSegmentCode then throws at the first non-skipped segment, and the generic
            // catch reports that as Failed.
            if (fileSize > maxSize) {
                emit(FileTransferProgress.Failed("File too large: $fileSize bytes (max: $maxSize)"))
                return@flow
            }
            // Ceiling division: 40_000 bytes in 16_384-byte chunks gives (40_000 + 16_383) /
            // 16_384 = 3 segments, the last one partial.
            val nSegments = ((fileSize + chunkSizeBytes - 1) / chunkSizeBytes).toInt()
            val index = Ref.IntRef()
            val startTime = System.currentTimeMillis()

            // Skipped indices (already received by the peer) still advance the counter
            // (0-based segment codes).
            fileStorageRepository.readChunks(uri.toMediaLocation(), chunkSizeBytes.toInt()).collect(
                PrepareFileSegmentsCollector(
                    skipIndices, index, nSegments, startTime, chunkSizeBytes, this,
                    this@FileTransferService, secret, mode
                )
            )

            val fileName = fileStorageRepository.getFileName(uri.toMediaLocation())
                ?: "file_${System.currentTimeMillis()}"
            emit(FileTransferProgress.Completed(fileName))

        } catch (e: CancellationException) {
            // Emitting after cancellation can itself throw; runCatching keeps that from replacing
            // e. e is rethrown so cancellation propagates instead of reaching the generic catch as
            // Failed. This catch must come before the Exception catch, since CancellationException
            // is an Exception.
            runCatching { emit(FileTransferProgress.Cancelled) }
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "File transfer failed", e)
            emit(FileTransferProgress.Failed(e.message ?: "Unknown error"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Stream file segments directly to peer, one segment at a time via [sendSegment].
     *
     * @param uri SAF document URI of the file to send
     * @param recipientPublicKey Recipient's public key for segment encryption
     * @param baseParameters Base parameters included with each segment
     * @param mode Transfer mode
     * @param sendSegment Callback to send each segment
     * @param fileNameOverride File name to use instead of the one resolved from [uri]
     * @param expirationPayload Optional expiration payload sent with the segments
     * @return Flow of transfer progress events
     */
    fun sendFileSegments(
        uri: Uri,
        recipientPublicKey: String,
        baseParameters: String,
        mode: TransferMode = TransferMode.SECURE,
        sendSegment: suspend (String) -> Unit,
        fileNameOverride: String? = null,
        expirationPayload: String? = null
    ): Flow<FileTransferProgress> = flow {
        try {
            val fileSize = fileStorageRepository.getFileSize(uri.toMediaLocation())
            val preferences = userPreferencesRepository.userPreferences.first()
            val chunkSizeBytes = preferences.chunkSize.let { if (it > 0) it else UserPreferences.DEFAULT_CHUNK_SIZE } * 1024
            if (fileSize <= 0) {
                emit(FileTransferProgress.Failed("Cannot determine file size"))
                return@flow
            }
            val maxSegments = MAXIMUM_SEGMENT_COUNT
            val maxSize = maxSegments.toLong() * chunkSizeBytes.toLong()
            if (fileSize > maxSize) {
                emit(FileTransferProgress.Failed("File too large: $fileSize bytes (max: $maxSize)"))
                return@flow
            }
            val nSegments = ((fileSize + chunkSizeBytes - 1) / chunkSizeBytes).toInt()

            // Segment codes must stay within Int range
            if (nSegments > MAX_SAFE_SEGMENT_COUNT) {
                // This is checked before any segment is built, so nothing is sent when
                // computeSegmentCode would throw. With the default 16 KB chunk, 2147 segments
                // cover at most 2147 * 16_384 = 35_176_448 bytes.
                emit(FileTransferProgress.Failed(
                    "File requires $nSegments segments (max: $MAX_SAFE_SEGMENT_COUNT). " +
                    "Increase chunk size or reduce file size."
                ))
                return@flow
            }

            val fileName = fileNameOverride ?: fileStorageRepository.getFileName(uri.toMediaLocation())
                ?: "file_${System.currentTimeMillis()}"

            // Pause between segments; longer in SECURE mode
            val interSegmentDelayMs = if (mode == TransferMode.SECURE) 50L else 20L

            val index = Ref.IntRef()
            val startTime = System.currentTimeMillis()

            // Each chunk is encoded for the recipient and sent before the next is read
            // (1-based segment codes).
            fileStorageRepository.readChunks(uri.toMediaLocation(), chunkSizeBytes).collect(
                SendFileSegmentsCollector(
                    index, nSegments, sendSegment, startTime, chunkSizeBytes, this,
                    interSegmentDelayMs, this@FileTransferService, recipientPublicKey, fileName,
                    mode, baseParameters, expirationPayload
                )
            )

            emit(FileTransferProgress.Completed(fileName))

        } catch (e: CancellationException) {
            runCatching { emit(FileTransferProgress.Cancelled) }
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "File segment send failed", e)
            emit(FileTransferProgress.Failed(e.message ?: "Unknown error"))
        }
    }.flowOn(Dispatchers.IO)

    /** Copy a source file to transfers directory and return the copy handle. */
    suspend fun copyFileToTransfers(uri: Uri, fileName: String): File =
        fileStorageRepository.copyToTransfers(uri.toMediaLocation(), fileName)

    /** Get file metadata from URI. */
    suspend fun getFileMetadata(uri: Uri): FileMetadata = withContext(Dispatchers.IO) {
        val fileName = fileStorageRepository.getFileName(uri.toMediaLocation())
            ?: "file_${System.currentTimeMillis()}"
        val fileSize = fileStorageRepository.getFileSize(uri.toMediaLocation())
        val mimeType = fileStorageRepository.getMimeType(uri.toMediaLocation())

        FileMetadata(
            fileName = fileName,
            fileSize = fileSize,
            mimeType = mimeType
        )
    }

    /**
     * Receive and store an encrypted segment for incremental write.
     *
     * @param fileId File identifier
     * @param segmentCode Segment code (nSegments * MAXIMUM_SEGMENT_COUNT + index, index 0 until nSegments)
     * @param encryptedData Encrypted segment data (hex format)
     * @param secret Secret for decryption
     * @param nSegments Total number of segments
     * @return ReceiveResult with completion status
     */
    suspend fun receiveSegment(
        fileId: String,
        segmentCode: Int,
        encryptedData: String,
        secret: String,
        nSegments: Int,
        fileName: String = "",
        mode: TransferMode = TransferMode.SECURE
    ): ReceiveResult {
        // All checks run before taking the lock or touching storage, so a rejected segment leaves
        // no trace. segmentCode must be non-negative because % on a negative value yields a
        // negative index.
        require(nSegments in 1..MAXIMUM_SEGMENT_COUNT) { "nSegments out of range: $nSegments" }
        require(segmentCode >= 0) { "Negative segmentCode: $segmentCode" }
        val (extractedN, extractedIdx) = parseSegmentCode(segmentCode)
        require(extractedN == nSegments) { "segmentCode nSegments mismatch: extracted $extractedN, expected $nSegments" }
        require(extractedIdx in 0 until nSegments) { "segmentCode index out of range: $extractedIdx (nSegments=$nSegments)" }

        // Lock per fileId to serialize validate-then-write.
        val lock = receiveLocks.computeIfAbsent(fileId) { Mutex() }
        return lock.withLock {
            // Validate consistency of transfer parameters (nSegments, mode, secret).
            val existing = incomingMeta[fileId]
            if (existing != null) {
                // The first segment for a fileId fixes nSegments, mode and secret; later segments
                // must match them exactly.
                validateTransferParams(existing, nSegments, mode, secret, fileId)
            }

            // Write segment data to disk immediately (incremental receive-to-disk).
            fileStorageRepository.writeIncomingSegment(fileId, segmentCode, encryptedData.toByteArray(Charsets.UTF_8))

            // Update metadata atomically via compute().
            val meta = incomingMeta.compute(fileId) { _, e ->
                if (e != null) {
                    // receivedCodes is a set, so a repeated segment does not raise the count. The
                    // disk write runs before this update, so a failed write never counts a code.
                    e.receivedCodes.add(segmentCode)
                    if (fileName.isNotEmpty()) {
                        e.fileName = fileName
                    }
                    e
                } else {
                    IncomingTransferMeta(
                        nSegments = nSegments,
                        receivedCodes = mutableSetOf(segmentCode),
                        fileName = fileName,
                        secret = secret,
                        mode = mode,
                    )
                }
            }
            // The compute lambda never returns null, so meta is non-null. The count reaches
            // nSegments only when every index has arrived, because codes were range-checked above.
            val received = meta?.receivedCodes?.size ?: 0
            ReceiveResult(
                received >= nSegments,
                received,
                nSegments
            )
        }
    }

    /**
     * Assemble received segments into complete file.
     *
     * Uses [FileStorageRepository.assembleFileFromDisk] to decrypt each stored segment
     * with the transfer secret while writing the output file. On failure all state
     * for the transfer is removed and the error is rethrown.
     *
     * @param fileId File identifier
     * @param fileName File name for the assembled file
     * @param secret Secret for decryption
     * @return Assembled file, or null if the transfer is unknown
     */
    suspend fun assembleFile(fileId: String, fileName: String, secret: String): File? {
        // Returns null when no state exists for fileId, e.g. after cancelTransfer or a previous
        // assembly; nothing is cleaned up in that case.
        val meta = incomingMeta[fileId] ?: return null
        val nSegments = meta.nSegments
        // The mode comes from stored metadata, while the secret is the caller's argument. Restored
        // state always carries SECURE mode.
        val resolvedMode = meta.mode

        // Segment codes in order (0-based indices).
        val segmentCodes = (0 until nSegments).map { i ->
            computeSegmentCode(nSegments, i)
        }

        val result = try {
            fileStorageRepository.assembleFileFromDisk(fileName, fileId, segmentCodes) { encrypted ->
                // Convert bytes to string for the protocol's decrypt API.
                try {
                    // This reverses the UTF-8 encoding applied when receiveSegment stored the hex
                    // string.
                    val hex = String(encrypted, Charsets.UTF_8)
                    fileTransferProtocol.decryptFileSegment(hex, secret, resolvedMode)
                } catch (e: Exception) {
                    // Any decryption failure aborts assembly. The outer catch then discards all
                    // metadata and stored segments for the transfer, not just the bad segment.
                    throw IllegalStateException("Segment decryption failed during assembly", e)
                }
            }
        } catch (e: Exception) {
            // Cleanup on any failure.
            try { incomingMeta.remove(fileId) } catch (_: Exception) { }
            // Each removal is wrapped separately so one failing step does not skip the rest, and
            // the original exception is the one rethrown.
            try { receiveLocks.remove(fileId) } catch (_: Exception) { }
            try { fileStorageRepository.deleteIncomingTransfer(fileId) } catch (_: Exception) { }
            throw e
        }

        // A null result keeps metadata, lock and stored segments in place.
        if (result != null) {
            incomingMeta.remove(fileId)
            receiveLocks.remove(fileId)

            // Clean up stored segments after successful assembly
            fileStorageRepository.deleteIncomingTransfer(fileId)
        }
        return result
    }

    /**
     * Store an already-decrypted segment for incremental write.
     *
     * Segment-count and segment-code validation runs before any I/O.
     *
     * @return ReceiveResult with completion status
     */
    suspend fun receiveDecryptedSegment(
        fileId: String,
        segmentCode: Int,
        decryptedData: ByteArray,
        nSegments: Int,
        fileName: String = "",
        senderExpiration: ExpirationPayload? = null
    ): ReceiveResult {
        require(nSegments in 1..MAXIMUM_SEGMENT_COUNT) { "nSegments out of range: $nSegments" }
        require(segmentCode >= 0) { "Negative segmentCode: $segmentCode" }
        // Validate extractedN matches nSegments param (parity with receiveSegment)
        val (extractedN, extractedIdx) = parseSegmentCode(segmentCode)
        require(extractedN == nSegments) { "segmentCode nSegments mismatch: extracted $extractedN, expected $nSegments" }
        // extractedIdx is 1..N
        require(extractedIdx in 1..nSegments) { "segmentCode index out of range: $extractedIdx (nSegments=$nSegments, expected 1..$nSegments)" }

        val lock = receiveLocks.computeIfAbsent(fileId) { Mutex() }
        return lock.withLock {
            // nSegments consistency validation (same as receiveSegment).
            val existing = incomingMeta[fileId]
            // Only nSegments is compared, because the data is already decrypted. State first
            // created on this path stores an empty secret and SECURE mode, and receiveSegment
            // would validate against those for the same fileId.
            if (existing != null && nSegments != existing.nSegments) {
                throw IllegalArgumentException(
                    "nSegments mismatch for fileId=${fileId.take(8)}: expected ${existing.nSegments}, got $nSegments"
                )
            }

            fileStorageRepository.writeIncomingSegment(fileId, segmentCode, decryptedData)

            // Update metadata atomically. senderExpiration is set by the first segment that carries it.
            val meta = incomingMeta.compute(fileId) { _, e ->
                if (e != null) {
                    e.receivedCodes.add(segmentCode)
                    if (fileName.isNotEmpty()) e.fileName = fileName
                    // The first non-null expiration wins; later segments cannot replace it.
                    if (e.senderExpiration == null && senderExpiration != null) {
                        e.senderExpiration = senderExpiration
                    }
                    e
                } else {
                    // Created via decrypted path — secret not needed (already decrypted)
                    IncomingTransferMeta(
                        nSegments = nSegments,
                        receivedCodes = mutableSetOf(segmentCode),
                        fileName = fileName,
                        secret = "",
                        mode = TransferMode.SECURE,
                        senderExpiration = senderExpiration
                    )
                }
            }
            val received = meta?.receivedCodes?.size ?: 0
            ReceiveResult(
                received >= nSegments,
                received,
                nSegments
            )
        }
    }

    /**
     * Assemble already-decrypted incoming segments into the original file.
     *
     * On success the in-memory state and stored segments are removed; on failure
     * they are removed as well and the error is rethrown.
     *
     * @param fileId File identifier
     * @param fileName File name for the assembled file
     * @return Assembled file with the sender's expiration, or null if the transfer is unknown
     */
    suspend fun assembleDecryptedFile(fileId: String, fileName: String): AssembledIncomingFile? {
        val meta = incomingMeta[fileId] ?: return null
        val nSegments = meta.nSegments
        // Read before assembly because both success and failure remove the metadata.
        val capturedExpiration = meta.senderExpiration

        // 1-based segment codes for decrypted path.
        val segmentCodes = (1..nSegments).map { computeSegmentCode(nSegments, it) }

        val result = try {
            // Identity transform, since the stored bytes are already decrypted.
            fileStorageRepository.assembleFileFromDisk(fileName, fileId, segmentCodes) { it }
        } catch (e: Exception) {
            // Cleanup on failure — same pattern as assembleFile().
            try { incomingMeta.remove(fileId) } catch (_: Exception) { }
            try { receiveLocks.remove(fileId) } catch (_: Exception) { }
            try { fileStorageRepository.deleteIncomingTransfer(fileId) } catch (_: Exception) { }
            throw e
        }

        if (result != null) {
            incomingMeta.remove(fileId)
            receiveLocks.remove(fileId)
            fileStorageRepository.deleteIncomingTransfer(fileId)
        }
        return result?.let { AssembledIncomingFile(it, capturedExpiration) }
    }

    /**
     * Cancel a transfer.
     */
    suspend fun cancelTransfer(transferId: String) {
        // This also removes incoming state under the same id, so the call discards any partially
        // received segments.
        activeJobs.remove(transferId)?.cancel()
        // Clean up metadata maps
        incomingMeta.remove(transferId)
        receiveLocks.remove(transferId)
        fileStorageRepository.deleteIncomingTransfer(transferId)
    }

    /**
     * Validates transfer params match existing metadata.
     * Rejects mid-stream nSegments, mode, or secret mismatches.
     */
    private fun validateTransferParams(
        existing: IncomingTransferMeta,
        nSegments: Int,
        mode: TransferMode,
        secret: String,
        fileId: String
    ) {
        require(nSegments == existing.nSegments) {
            "nSegments mismatch for fileId=${fileId.take(8)}: expected ${existing.nSegments}, got $nSegments"
        }
        require(mode == existing.mode) {
            "TransferMode mismatch for fileId=${fileId.take(8)}: expected ${existing.mode}, got $mode"
        }
        require(secret == existing.secret) {
            "Secret mismatch for fileId=${fileId.take(8)}: transfer secret changed mid-stream"
        }
    }

    /**
     * Restores in-memory state for a partially received transfer.
     *
     * @param fileId File identifier
     * @param nSegments Total number of segments
     * @param receivedCodes Set of received segment codes
     * @param fileName Original file name (for display during assembly)
     */
    fun restoreIncomingTransferState(
        fileId: String,
        nSegments: Int,
        receivedCodes: Set<Int>,
        fileName: String
    ) {
        // Replaces any existing entry. Later receiveSegment calls are validated against the stored
        // empty secret and SECURE mode, while receiveDecryptedSegment checks only nSegments.
        incomingMeta[fileId] = IncomingTransferMeta(
            nSegments = nSegments,
            receivedCodes = receivedCodes.toMutableSet(),
            fileName = fileName,
            secret = "", // secret is not restored
            mode = TransferMode.SECURE
        )
        // putIfAbsent keeps an existing Mutex, so a coroutine already holding it remains the only
        // holder.
        if (receiveLocks[fileId] == null) {
            receiveLocks.putIfAbsent(fileId, Mutex())
        }
        // Only the first 32 characters of fileId are logged.
        Log.d(TAG, "Restored transfer state: ${fileId.take(32)} (${receivedCodes.size}/$nSegments)")
    }

    /**
     * Remove all in-memory state and stored segments for a partially received transfer.
     */
    suspend fun cleanupPartialTransfer(
        fileId: String
    ) {
        incomingMeta.remove(fileId)
        receiveLocks.remove(fileId)
        fileStorageRepository.deleteIncomingTransfer(fileId)
    }

}
