/*
 * Runs recovery steps for each contact id emitted when that contact's connection becomes ready: it
 * offers to resume partly received file transfers, retries queued files, then force-retries queued
 * messages. The first two steps each have their own try block, so a failure in one is logged and
 * the next step still runs. An outer block catches failures of the message step. Cancellation is
 * rethrown at every level so the collecting coroutine can stop.
 */
package com.cymevio.android.service.messaging

import android.util.Log

internal class ConnectionReadyCollector(private val service: StoreForwardService) :
        kotlinx.coroutines.flow.FlowCollector<String> {

    override suspend fun emit(contactId: String) {
        try {
            try {
                // Each partial transfer pairs its metadata with the segment codes already
                // received.
                val partials = service.fileTransferResumeManager.findPartialTransfers(contactId)
                for ((meta, receivedCodes) in partials) {
                    // Transfers with nothing received are skipped. markResumePending is called
                    // only after the empty check, so an empty transfer is never marked, and no
                    // offer is sent unless it returns true.
                    if (receivedCodes.isNotEmpty() &&
                                    service.fileTransferResumeManager.markResumePending(
                                            meta.fileId
                                    )
                    ) {
                        val payload =
                                service.fileTransferResumeManager.buildResumeAvailablePayload(
                                        meta.fileId,
                                        receivedCodes,
                                        meta.fileName
                                )
                        service.messagingConnectionManager.sendControlMessage(
                                contactId,
                                "resumeAvailable",
                                payload
                        )
                        // The log shows received versus total segments, for example 5/12.
                        Log.d(
                                "StoreForwardService",
                                "Sent resumeAvailable for ${meta.fileId.take(32)} (${receivedCodes.size}/${meta.nSegments} segments)"
                        )
                    }
                }
            } catch (
                    e: kotlinx.coroutines.CancellationException) { throw e
            } catch (e: Exception) {
                Log.e(
                        "StoreForwardService",
                        "Failed to check resume for ${contactId.take(8)}...",
                        e
                )
            }
            try {
                service.retryQueuedFiles(contactId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(
                        "StoreForwardService",
                        "Failed to flush queued files for ${contactId.take(8)}...",
                        e
                )
            }
            // Queued messages are retried only when the repository holds at least one for this
            // contact, and force = true is passed to retryQueuedMessages.
            val connectedQueuedCount = service.queuedMessageRepository.getCountByContactId(contactId)
            if (connectedQueuedCount > 0) {
                Log.i(
                        "StoreForwardService",
                        "DataChannel ready for ${contactId.take(8)}... — flushing $connectedQueuedCount queued messages"
                )
                service.retryQueuedMessages(contactId, force = true)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(
                    "StoreForwardService",
                    "Failed to flush on connection ready for ${contactId.take(8)}...",
                    e
            )
        }
    }
}
