package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.TransferProgressProvider
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val storeForwardService: StoreForwardService,
    private val fileTransferService: FileTransferService,
    private val activeTransferTracker: TransferProgressProvider,
    private val fileTransferResumeManager: FileTransferResumeManager
) : MessagingService {

    // ==================== Resume protocol handlers ====================

    private suspend fun handleResumeAvailable(
        parsed: DataChannelParsedMessage.ResumeAvailable,
        contactId: String?
    ) {
        if (contactId == null) return
        // Source check: accept resume messages only from a verified connection peer.
        if (!isVerifiedConnectionPeer(contactId)) {
            android.util.Log.w("MessagingService", "[GATE-P3-FILE] dropping resumeAvailable from unverified peer ${contactId.take(8)}…")
            return
        }

        try {
            // An empty file name skips the lookup and is answered as "file_not_available".
            val result = if (parsed.fileName.isNotEmpty()) {
                storeForwardService.fileStoreForward
                    .findQueuedFileForResume(contactId, parsed.fileName)
            } else {
                null
            }
            if (result == null) {
                val rejectPayload = fileTransferResumeManager.buildResumeRejectedPayload(
                    parsed.fileId, "file_not_available")
                messagingConnectionManager.sendControlMessage(contactId, "resumeRejected", rejectPayload)
                android.util.Log.d("MessagingService", "Resume rejected for ${parsed.fileId.take(32)}: file not in store-forward queue")
                return
            }

            val (file, encryptedSegments) = result
            val nSegments = file.nSegments

            // The valid range is 1 to nSegments - 1. Zero would mean nothing was received, and
            // nSegments would mean the file is already complete; both are rejected with
            // "invalid_segment_index".
            if (parsed.lastSegmentReceived < 1 || parsed.lastSegmentReceived >= nSegments) {
                android.util.Log.w("MessagingService", "Resume rejected: lastSegmentReceived=${parsed.lastSegmentReceived} out of range [1,${nSegments - 1}]")
                val rejectPayload = fileTransferResumeManager.buildResumeRejectedPayload(
                    parsed.fileId, "invalid_segment_index")
                messagingConnectionManager.sendControlMessage(contactId, "resumeRejected", rejectPayload)
                return
            }

            // Segment indices are 1-based here. For example, with nSegments = 10 and
            // lastSegmentReceived = 4, sending resumes at segment 5 and codes for 1..4 are
            // skipped.
            val resumeFromSegmentIndex = parsed.lastSegmentReceived + 1
            val acceptPayload = fileTransferResumeManager.buildResumeAcceptedPayload(
                parsed.fileId, resumeFromSegmentIndex)
            // The acceptance goes out before any segment so that the receiver's
            // handleResumeAccepted can restore its incoming state first.
            messagingConnectionManager.sendControlMessage(contactId, "resumeAccepted", acceptPayload)

            // Skipped segments are matched by their computed segment codes, not by raw index.
            val skipCodes = (1..parsed.lastSegmentReceived).map { idx ->
                FileTransferService.computeSegmentCode(nSegments, idx)
            }.toSet()

            val success = storeForwardService.fileStoreForward.sendResumeSegments(
                contactId, file.id, encryptedSegments, skipCodes)

            if (success) {
                android.util.Log.d("MessagingService", "Resume send completed for ${parsed.fileId.take(32)}, resumed from segment $resumeFromSegmentIndex")
            } else {
                // The peer is told of the failure instead of being left waiting for segments.
                android.util.Log.w("MessagingService", "Resume send failed for ${parsed.fileId.take(32)}, notifying peer")
                val failPayload = fileTransferResumeManager.buildResumeRejectedPayload(
                    parsed.fileId, "send_failed")
                messagingConnectionManager.sendControlMessage(contactId, "resumeRejected", failPayload)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below doesn't swallow coroutine
            // cancellation.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("MessagingService", "Error handling resumeAvailable: ${e.message}", e)
        }
    }

    private suspend fun handleResumeAccepted(
        parsed: DataChannelParsedMessage.ResumeAccepted,
        contactId: String?
    ) {
        if (contactId == null) return

        // Source check: accept resume messages only from a verified connection peer.
        if (!isVerifiedConnectionPeer(contactId)) {
            android.util.Log.w("MessagingService", "[GATE-P3-FILE] dropping resumeAccepted from unverified peer ${contactId.take(8)}…")
            return
        }

        // This is cleared before the lookup, so the pending flag is dropped even when no metadata
        // matches or the restore throws.
        fileTransferResumeManager.clearResumePending(parsed.fileId)

        try {
            val partialTransfers = fileTransferResumeManager.findPartialTransfers(contactId)
            val match = partialTransfers.find { (meta, _) -> meta.fileId == parsed.fileId }
            if (match == null) {
                android.util.Log.w("MessagingService", "Resume accepted but no partial metadata for ${parsed.fileId.take(32)}")
                return
            }

            val (meta, receivedCodes) = match
            fileTransferService.restoreIncomingTransferState(
                meta.fileId, meta.nSegments, receivedCodes, meta.fileName)

            activeTransferTracker.startTransfer(
                fileId = meta.fileId,
                fileName = meta.fileName,
                contactId = contactId,
                direction = TransferDirection.RECEIVE)
            // Progress starts at the fraction already held. For example, 4 received codes of 10
            // segments gives 0.4.
            activeTransferTracker.updateProgress(
                meta.fileId,
                progress = receivedCodes.size.toFloat() / meta.nSegments,
                speed = 0f)

            android.util.Log.d("MessagingService", "Resume accepted: restored state for ${parsed.fileId.take(32)} (${receivedCodes.size}/${meta.nSegments})")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("MessagingService", "Error handling resumeAccepted: ${e.message}", e)
        }
    }

    companion object {
    }
}
