/*
 * Sends one file to a contact as a stream of FileTransferProgress events, choosing between live
 * delivery and queued store-forward delivery. Guards for verification, public key and registration
 * run first, and each one emits Failed and returns. Every path feeds the same base parameters and
 * expiration payload into sendFileSegments and changes only the sendSegment callback, which either
 * pushes segments over the connection or writes them to a staging directory. Each staged path
 * copies the file, saves a message row and queues metadata, and undoes those steps on error or
 * cancellation. Completed events from the encoder are held back and replaced by one carrying the
 * local copy's path.
 */
package com.cymevio.android.service.messaging

import android.net.Uri
import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.MessageStatus
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Sends one file to a contact, queueing it for store-forward if offline or if the online send fails. */
internal suspend fun sendFileFlow(
    service: MessagingServiceImpl,
    collector: FlowCollector<FileTransferProgress>,
    contactId: String,
    uri: Uri,
    displayFileName: String?,
) {
    // Any non-cancellation exception escaping the body ends as a single Failed event rather than
    // propagating, while cancellation is rethrown.
    try {
        // Refuse to send unless the contact is mutually verified. The caller
        // observes a FileTransferProgress.Failed, like the other pre-send guards.
        if (!isVerifiedConnectionPeer(contactId, service.contactRepository)) {
            // Only the first eight characters of the contact id are logged.
            Log.w("MessagingService", "[GATE-P4-SEND] blocking sendFile: contact not mutually verified ${contactId.take(8)}…")
            collector.emit(FileTransferProgress.Failed("Contact not mutually verified"))
            return
        }

        // Look up contact for recipient public key.
        val contact = withContext(Dispatchers.IO) {
            // The lookup runs on the IO dispatcher. A null result throws MessagingException, which
            // the outer handler turns into a Failed event carrying that message.
            service.contactRepository.getContact(contactId)
        } ?: throw MessagingException("Contact not found: ${contactId.take(8)}...")

        val recipientPublicKey = contact.publicKey
        // A null key and an empty key both stop the send.
        if (recipientPublicKey.isNullOrEmpty()) {
            collector.emit(FileTransferProgress.Failed("Contact has no public key"))
            return
        }

        // Get user preferences
        val userPrefs = service.userPreferencesRepository.userPreferences.first()
        // Only the first value emitted by the preferences flow is read. An empty instanceId is
        // treated as not registered.
        if (userPrefs.instanceId.isEmpty()) {
            collector.emit(FileTransferProgress.Failed("User not registered"))
            return
        }

        // Compute sender identity fields.
        val senderInstanceHash = service.encryptionService.sha256(userPrefs.instanceId).uppercase()
        val currentUser = service.userRepository.getCurrentUser()
        // Falls back to the current time when there is no current user or its createdAt is null.
        val senderBirthDate = currentUser?.createdAt ?: System.currentTimeMillis()
        // One timestamp feeds the base parameters, the expiration's sentAtMs and the saved row's
        // protocolTimestampMs, so all three agree.
        val fileProtocolTimestamp = System.currentTimeMillis()

        // Encoded once and reused by every encoding pass, so fallback segments carry the same
        // parameters as the online attempt.
        val baseParameters = service.messagingProtocol.encodeBaseParameters(
            recipientPublicKey,
            senderInstanceHash,
            senderBirthDate,
            fileProtocolTimestamp
        )

        // Per-contact disappearing-messages timer, sent along with the file
        // as its expiration payload.
        val outgoingFileExpiration = service.resolveOutgoingFileExpiration(
            contact = contact,
            prefs = userPrefs,
            sentAtMs = fileProtocolTimestamp,
        )

        val fileTransferService = service.fileTransferService

        // Use the caller's display name for the file when one is given.
        val metadata = fileTransferService.getFileMetadata(uri)
        // The override only renames the file; size and mime type still come from the uri.
        // fileMetadata.fileName names the local copy, the saved row and the queued metadata.
        val fileMetadata = if (displayFileName != null) {
            metadata.copy(fileName = displayFileName)
        } else {
            metadata
        }

        // Path A: Try online delivery if peer is connected.
        // After ensureConnection succeeds, poll up to 50 times at 100 ms for
        // the connection to be registered.
        var isOnline = service.messagingConnectionManager.ensureConnection(contactId)
        // At most 50 polls of 100 ms each give about five seconds for the connection to register.
        // If it still isn't registered after the final check, the flow drops to the offline path.
        if (isOnline) {
            var attempts = 0
            while (!service.messagingConnectionManager.hasConnection(contactId) && attempts < 50) {
                // Lets cancellation end the wait between sleeps.
                currentCoroutineContext().ensureActive()
                delay(100L)
                attempts++
            }
            isOnline = service.messagingConnectionManager.hasConnection(contactId)
        }

        if (isOnline) {
            // Set only when the encoder emits Completed. If collection ends without one, the code
            // below re-encodes into store-forward staging.
            var onlineSendSuccess = false

            fileTransferService.sendFileSegments(
                uri = uri,
                recipientPublicKey = recipientPublicKey,
                baseParameters = baseParameters,
                sendSegment = { segment ->
                    // Throws MessagingException when the channel is gone; then waits for the
                    // send buffer to drain before the next segment.
                    service.messagingConnectionManager.sendFileSegment(contactId, segment)
                    service.messagingConnectionManager.awaitBufferDrain(contactId)
                },
                fileNameOverride = displayFileName,
                expirationPayload = outgoingFileExpiration.payload,
            ).collect { progress ->
                if (progress is FileTransferProgress.Completed) {
                    // Completed is held back so the caller gets one only after the local copy and
                    // row exist, carrying the local path.
                    onlineSendSuccess = true
                } else {
                    // Forwards every other event, including any Failed from the encoder, so the
                    // caller can see a Failed followed later by the fallback's Completed.
                    collector.emit(progress)
                }
            }

            if (onlineSendSuccess) {
                // Copy to transfers directory
                val localFile = fileTransferService.copyFileToTransfers(uri, fileMetadata.fileName)

                // Save with SENT status since it was delivered online.
                service.saveOutgoingFileRow(
                    contactId = contactId,
                    fileMeta = fileMetadata,
                    fileLocalPath = localFile.absolutePath,
                    status = MessageStatus.SENT,
                    protocolTimestampMs = fileProtocolTimestamp,
                    expiration = outgoingFileExpiration,
                )

                collector.emit(FileTransferProgress.Completed(localFile.absolutePath))
                return
            }
            // Online failed — fall back to store-forward
            if (BuildConfig.DEBUG) Log.w("MessagingService", "Online send failed for ${fileMetadata.fileName}, falling back to store-forward")

            // A fresh id gives the fallback its own staging directory, and the file is encoded
            // again from scratch.
            val fallbackFileId = UUID.randomUUID().toString()
            // Both stay null until their step succeeds, so the catch blocks undo only what
            // actually happened.
            var fallbackLocalFile: File? = null
            var fallbackSavedId: String? = null
            try {
                // Throws before any encoding when staging cannot hold fileSize. The exception is
                // caught below and reported as Failed.
                service.storeForwardService.checkFileStagingCapacity(fileMetadata.fileSize)

                // IntRef lets writeFileSegment raise a count that this function reads afterwards.
                val fallbackSegmentCount = Ref.IntRef()
                val fallbackSegmentPaths = mutableListOf<String>()
                var fallbackEncodingComplete = false

                // Progress from this pass is not forwarded to the collector; only whether a
                // Completed arrived is recorded.
                fileTransferService.sendFileSegments(
                    uri = uri,
                    recipientPublicKey = recipientPublicKey,
                    baseParameters = baseParameters,
                    sendSegment = { segment ->
                        service.writeFileSegment(fallbackFileId, segment, fallbackSegmentCount, fallbackSegmentPaths)
                    },
                    fileNameOverride = displayFileName,
                    expirationPayload = outgoingFileExpiration.payload,
                ).collect { progress ->
                    if (progress is FileTransferProgress.Completed) {
                        fallbackEncodingComplete = true
                    }
                }

                // Both conditions are required. For example, a Completed with zero segments
                // written counts as an encoding failure.
                if (fallbackEncodingComplete && fallbackSegmentCount.element > 0) {
                    val localFile = fileTransferService.copyFileToTransfers(uri, fileMetadata.fileName)
                    // A file already in transfers (a voice take) comes back as it is; it is not
                    // this flow's to delete.
                    if (localFile.path != uri.path) fallbackLocalFile = localFile

                    // The row is saved before queueing so that its id can be passed as
                    // originalMessageId.
                    val savedMsg = service.saveOutgoingFileRow(
                        contactId = contactId,
                        fileMeta = fileMetadata,
                        fileLocalPath = localFile.absolutePath,
                        status = MessageStatus.SENDING,
                        protocolTimestampMs = fileProtocolTimestamp,
                        expiration = outgoingFileExpiration,
                    )
                    // Recorded so that a later failure marks this row FAILED.
                    fallbackSavedId = savedMsg.id

                    service.storeForwardService.queueFileMetadata(
                        contactId = contactId,
                        fileId = fallbackFileId,
                        fileName = fileMetadata.fileName,
                        fileType = fileMetadata.mimeType ?: "application/octet-stream",
                        nSegments = fallbackSegmentCount.element,
                        segmentPaths = fallbackSegmentPaths,
                        originalMessageId = savedMsg.id
                    )

                    if (BuildConfig.DEBUG) Log.i("MessagingService", "Fallback queued: ${fileMetadata.fileName} (${fallbackSegmentCount.element} segments) to store-forward")
                    collector.emit(FileTransferProgress.Completed(localFile.absolutePath))
                    return
                }

                // Removes any segments written by a pass that did not complete.
                service.storeForwardService.deleteFileStagingDir(fallbackFileId)
                Log.e("MessagingService", "Fallback encoding failed for ${fileMetadata.fileName}")
                collector.emit(FileTransferProgress.Failed("Send failed and fallback encoding failed"))
                return
            } catch (e: CancellationException) {
                // NonCancellable lets the suspending cleanup calls run inside a cancelled job; the
                // cancellation is then rethrown.
                withContext(NonCancellable) {
                    fallbackLocalFile?.delete()
                    service.storeForwardService.deleteFileStagingDir(fallbackFileId)
                    fallbackSavedId?.let { id ->
                        service.messageRepository.updateMessageStatus(id, MessageStatus.FAILED)
                    }
                }
                throw e
            } catch (e: Exception) {
                // Unlike the offline path, errors here are reported as Failed and not rethrown.
                fallbackLocalFile?.delete()
                service.storeForwardService.deleteFileStagingDir(fallbackFileId)
                fallbackSavedId?.let { id ->
                    try {
                        // A status update that fails is swallowed so the Failed event below is
                        // still emitted.
                        service.messageRepository.updateMessageStatus(id, MessageStatus.FAILED)
                    } catch (ignored: Exception) {
                        // Best effort; the failure is reported below.
                    }
                }
                Log.e("MessagingService", "Fallback to store-forward failed: ${e.message}")
                collector.emit(FileTransferProgress.Failed("Send failed: ${e.message}"))
                return
            }
        }

        // Path B: Peer offline — encode to local cache and queue for later delivery.

        // Check staging capacity before encoding.
        service.storeForwardService.checkFileStagingCapacity(fileMetadata.fileSize)

        // A random id names the staging directory that holds this file's segments until delivery.
        val fileId = UUID.randomUUID().toString()
        val segmentCount = Ref.IntRef()
        val segmentPaths = mutableListOf<String>()
        var encodingComplete = false

        // On any error the staging directory is deleted and the exception rethrown. The outer
        // handler turns a non-cancellation exception into Failed.
        try {
            fileTransferService.sendFileSegments(
                uri = uri,
                recipientPublicKey = recipientPublicKey,
                baseParameters = baseParameters,
                sendSegment = { segment ->
                    service.writeFileSegment(fileId, segment, segmentCount, segmentPaths)
                },
                fileNameOverride = displayFileName,
                expirationPayload = outgoingFileExpiration.payload,
            ).collect { progress ->
                if (progress is FileTransferProgress.Completed) {
                    encodingComplete = true
                } else {
                    // Encoder progress is forwarded, but its Completed is replaced by the one
                    // emitted after queueing.
                    collector.emit(progress)
                }
            }
        } catch (e: CancellationException) {
            service.storeForwardService.deleteFileStagingDir(fileId)
            throw e
        } catch (e: Exception) {
            service.storeForwardService.deleteFileStagingDir(fileId)
            throw e
        }

        // Requires a Completed and at least one written segment before anything is copied, saved
        // or queued.
        if (encodingComplete && segmentCount.element > 0) {
            var localFile: File? = null
            var savedMessageId: String? = null
            try {
                // Copy file to transfers directory
                val copiedFile = fileTransferService.copyFileToTransfers(uri, fileMetadata.fileName)
                // A file already in transfers (a voice take) comes back as it is; it is not this
                // flow's to delete.
                if (copiedFile.path != uri.path) localFile = copiedFile

                // Save with SENDING status
                val savedMsg = service.saveOutgoingFileRow(
                    contactId = contactId,
                    fileMeta = fileMetadata,
                    fileLocalPath = copiedFile.absolutePath,
                    status = MessageStatus.SENDING,
                    protocolTimestampMs = fileProtocolTimestamp,
                    expiration = outgoingFileExpiration,
                )
                // Recorded so that a later failure marks this row FAILED.
                savedMessageId = savedMsg.id

                // Pass saved message ID to storeForwardService
                service.storeForwardService.queueFileMetadata(
                    contactId = contactId,
                    fileId = fileId,
                    fileName = fileMetadata.fileName,
                    fileType = fileMetadata.mimeType ?: "application/octet-stream",
                    nSegments = segmentCount.element,
                    segmentPaths = segmentPaths,
                    originalMessageId = savedMsg.id
                )

                if (BuildConfig.DEBUG) Log.i("MessagingService", "File queued for offline contact: ${contactId.take(8)}... (fileId: ${fileId.take(8)}, segments: ${segmentCount.element})")
                // Reports the local copy's path, not a delivery; the message row stays SENDING.
                collector.emit(FileTransferProgress.Completed(copiedFile.absolutePath))
            } catch (e: CancellationException) {
                // Clean up even though the coroutine is being cancelled.
                withContext(NonCancellable) {
                    // Local deletes only a copy this flow made; a file returned at the uri's own
                    // path is left alone.
                    localFile?.delete()
                    service.storeForwardService.deleteFileStagingDir(fileId)
                    savedMessageId?.let { id ->
                        service.messageRepository.updateMessageStatus(id, MessageStatus.FAILED)
                    }
                }
                throw e
            } catch (e: Exception) {
                // Cleanup mirrors the cancellation branch, but the exception is rethrown to the
                // outer handler, which logs it and emits Failed.
                localFile?.delete()
                service.storeForwardService.deleteFileStagingDir(fileId)
                savedMessageId?.let { id ->
                    try {
                        service.messageRepository.updateMessageStatus(id, MessageStatus.FAILED)
                    } catch (ignored: Exception) {
                        // Best effort; the original error is rethrown below.
                    }
                }
                throw e
            }
        } else {
            // Staging is deleted only when a segment was written. For example, if the encoder
            // fails before its first segment, there is nothing staged to remove.
            if (segmentCount.element > 0) service.storeForwardService.deleteFileStagingDir(fileId)
            // Without Completed the segment flow has already passed on its Failed; a Completed
            // with no segment written has not.
            if (encodingComplete) collector.emit(FileTransferProgress.Failed("File encoding failed"))
        }

    } catch (e: CancellationException) {
        // Rethrown before the generic handler so that cancellation is not reported as a Failed
        // event.
        throw e  // Propagate cancellation properly
    } catch (e: Exception) {
        Log.e("MessagingService", "File send failed: ${e.message}", e)
        // A null exception message becomes "Unknown error".
        collector.emit(FileTransferProgress.Failed(e.message ?: "Unknown error"))
    }
}
