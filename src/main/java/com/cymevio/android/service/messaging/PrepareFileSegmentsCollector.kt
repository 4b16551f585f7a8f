/*
 * Consumes a flow of file chunks one at a time and keeps its position in a shared mutable counter,
 * so the caller can read how far the flow got. Chunks whose position is in skipIndices only move
 * that counter forward. Every other chunk is encrypted on Dispatchers.Default and then reported
 * downstream as an InProgress fraction together with a throughput estimate.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.TransferMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Flow collector that processes file transfer segments during prepareFileSegments(). */
internal class PrepareFileSegmentsCollector(
    private val skipIndices:  Set<Int>,
    private val index:        Ref.IntRef,
    private val segmentCount: Int,
    private val startTime:    Long,
    private val chunkSizeBytes: Long,
    private val flow:         kotlinx.coroutines.flow.FlowCollector<FileTransferProgress>,
    private val service:      FileTransferService,
    private val secret:       String,
    private val mode:         TransferMode
) : FlowCollector<ByteArray> {

    override suspend fun emit(value: ByteArray) {
        var i = index.element

        // A skipped chunk emits no progress, but it still counts toward the fraction and the byte
        // total of the next chunk that is reported.
        if (skipIndices.contains(i)) { i++; index.element = i; return }

        // Encryption runs on Dispatchers.Default.
        val encrypted = withContext(Dispatchers.Default) { service.fileTransferProtocol.encryptFileSegment(value, secret, mode) }
        val segCode   = FileTransferService.computeSegmentCode(segmentCount, i)

        i++
        index.element = i
        val progress   = i.toFloat() / segmentCount
        // Clamp to at least 1 ms to avoid division by zero
        val elapsed    = (System.currentTimeMillis() - startTime).coerceAtLeast(1L)
        // KB/s = (bytes processed / elapsed_ms) * 1000 / 1024
        val bytesProcessed = chunkSizeBytes * i
        // For example, with 65536-byte chunks, i = 4 and 1000 ms elapsed: 262144 * 1000 / (1000 *
        // 1024) = 256 KB/s.
        val speedKBps  = (bytesProcessed * 1000.0f) / (elapsed * 1024.0f)
        flow.emit(FileTransferProgress.InProgress(progress, speedKBps))
    }
}
