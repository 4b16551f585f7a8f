/*
 * Encrypts and sends a file one chunk at a time as the flow emits each chunk, tracking position in
 * a shared zero-based counter. Each chunk is encoded on Dispatchers.Default and handed to
 * sendSegment. Only after that is it counted and reported as progress, so a failed encode or send
 * leaves the counter at the last chunk that went out.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.TransferMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Flow collector that encrypts and sends each segment as an independent
 * payload before the next segment starts.
 */
internal class SendFileSegmentsCollector(
    private val index:                 Ref.IntRef,
    private val segmentCount:          Int,
    private val sendSegment:           suspend (String) -> Unit,
    private val startTime:             Long,
    private val chunkSizeBytes:        Int,
    private val flow:                  kotlinx.coroutines.flow.FlowCollector<FileTransferProgress>,
    private val interSegmentDelayMs:   Long,
    private val service:               FileTransferService,
    private val recipientPublicKey:    String,
    private val fileName:              String,
    private val mode:                  TransferMode,
    private val baseParameters:        String,
    private val expirationPayload:     String?
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        currentCoroutineContext().ensureActive()   // honours cancellation

        val i       = index.element   // 0-based
        // Segment codes are 1-based, so counter 0 is coded as segment 1 of segmentCount.
        val segCode = FileTransferService.computeSegmentCode(segmentCount, i + 1)

        // A null encoding stops the whole collection with an IllegalStateException that names the
        // 1-based segment.
        val encoded = withContext(Dispatchers.Default) {
            service.fileTransferProtocol.encodeFileSegment(value, recipientPublicKey, fileName, segCode, mode, baseParameters, expirationPayload)
        } ?: throw IllegalStateException("Failed to encrypt segment ${i + 1}/$segmentCount")

        sendSegment(encoded)

        index.element = i + 1
        val progress = (i + 1).toFloat() / segmentCount
        val elapsed  = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)
        // Elapsed time is clamped to at least 1 ms to avoid division by zero.
        val bytesProcessed = (i + 1).toLong() * chunkSizeBytes
        // For example, after 2 chunks of 32768 bytes in 500 ms: 65536 * 1000 / (500 * 1024) = 128
        // KB/s.
        val speedKBps = (bytesProcessed * 1000f) / (elapsed.toFloat() * 1024f)
        flow.emit(FileTransferProgress.InProgress(progress, speedKBps))
        // With 3 segments, the pause runs only after segments 1 and 2.
        if (i + 1 < segmentCount) {
            delay(interSegmentDelayMs)
        }
    }
}
