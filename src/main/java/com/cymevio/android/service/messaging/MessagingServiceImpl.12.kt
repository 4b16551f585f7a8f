package com.cymevio.android.service.messaging

import android.util.Log
import android.webkit.MimeTypeMap
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.PartialTransferMetadata
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.TransferProgressProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first

/**
 * P2P Messaging service implementation.
 * Handles message sending, receiving, and processing over DataChannels.
 */
@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingProtocol: MessagingProtocol,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val fileTransferService: FileTransferService,
    private val fileTransferProtocol: FileTransferProtocol,
    private val activeTransferTracker: TransferProgressProvider,
    private val fileTransferResumeManager: FileTransferResumeManager
) : MessagingService {

    /**
     * With replay 0, messages emitted while nothing collects are not delivered later; the 64 extra
     * slots let emit return without suspending while slow collectors catch up.
     */
    private val _incomingMessages = MutableSharedFlow<ChatMessage>(replay = 0, extraBufferCapacity = 64)
    override val incomingMessages: SharedFlow<ChatMessage> = _incomingMessages.asSharedFlow()

    companion object {
        private const val TAG = "MessagingService"
    }

                    // ==================== FILE TRANSFER ====================
                    
                    
                    private suspend fun handleFileSegment(
            parsed: DataChannelParsedMessage.FileSegment,
            contactId: String
        ) {
            // If decrypt/assemble throws (not just returns null), release any in-flight
            // progress/cancel state instead of leaking it. trackedFileId stays null until
            // the transfer has been started below.
            var trackedFileId: String? = null
            try {
                val decryptionKeys = getDecryptionKeyChain()

                // The payload is parsed once and the same params feed both the base decode and the
                // segment decode below.
                val parsedParams = messagingProtocol.parsePayload(parsed.data)
                val baseParams = try {
                    messagingProtocol.decodeBaseParameters(parsedParams, decryptionKeys)
                } catch (e: Exception) {
                    Log.w(TAG, "File segment: failed to decode base parameters: ${e.message}")
                    // Nothing is tracked yet, so returning here leaves no transfer state behind.
                    return
                }
                // Upper-casing keeps sender lookup and the fileId independent of the hash's letter
                // case.
                val senderHash = baseParams.senderInstanceHash.uppercase()
    
                // Drop segments from unknown or not mutually verified senders before the
                // file body is decoded.
                val messageSender = findKnownSender(senderHash, contactId)
                if (messageSender == null || !messageSender.isMutuallyVerified()) {
                    Log.w(TAG, "[GATE-P3-FILE] dropping file segment from ${if (messageSender == null) "unknown" else "unverified"} sender ${senderHash.take(8)}…")
                    return
                }
    
                // The segment body is decoded with the private key that the base decode reports it
                // used.
                val decodedSegment = fileTransferProtocol.decodeFileSegmentFromParams(parsedParams, baseParams.privateKeyUsed)
    
                if (decodedSegment == null) {
                    Log.w(TAG, "File segment decrypt failed from ${senderHash.take(8)}...")
                    return
                }
    
                // Only the total is needed here; the full segment code is passed on as the index.
                val (totalSegments, _) = FileTransferService.parseSegmentCode(decodedSegment.segmentCode)
    
                // Include timestamp in fileId to allow same filename sent multiple times
                val fileId = "${decodedSegment.fileName}_${senderHash.take(16)}_${baseParams.timestamp}"
    
                val result = fileTransferService.receiveDecryptedSegment(
                    fileId = fileId,
                    segmentIndex = decodedSegment.segmentCode,
                    chunkData = decodedSegment.chunkData,
                    totalSegments = totalSegments,
                    fileName = decodedSegment.fileName,
                    expirationPayload = decodedSegment.expiration
                )
    
                // Save transfer metadata for resume after app restarts (first segment only)
                if (result.receivedCount == 1) {
                    fileTransferResumeManager.saveTransferMetadata(
                        PartialTransferMetadata(
                            fileId = fileId,
                            fileName = decodedSegment.fileName,
                            totalSegments = totalSegments,
                            contactId = messageSender.id
                        )
                    )
                }
    
                // Update progress (receive direction)
                activeTransferTracker.startTransfer(fileId, decodedSegment.fileName, messageSender.id, TransferDirection.RECEIVE)
                // Set only after startTransfer, so the catch below cancels only transfers that
                // were actually started.
                trackedFileId = fileId
                // Fraction of segments received, e.g. 3 of 10 gives 0.3.
                activeTransferTracker.updateProgress(fileId, result.receivedCount.toFloat() / result.totalSegments, 0f)
    
                // Until the last segment arrives, the transfer stays tracked so later segments
                // keep updating it.
                if (!result.allReceived) return
    
                // File names are cut to 64 characters in logs.
                if (BuildConfig.DEBUG) Log.d(TAG, "All ${result.receivedCount}/$totalSegments segments received for ${decodedSegment.fileName.take(64)}, assembling...")
    
                val assembledFile = fileTransferService.assembleDecryptedFile(fileId, decodedSegment.fileName)
                if (assembledFile == null) {
                    Log.e(TAG, "Assembly failed for ${decodedSegment.fileName.take(64)}")
                    // Assembly failed. Release the progress/cancel state held above.
                    activeTransferTracker.cancelTransfer(fileId)
                    return
                }
    
                activeTransferTracker.completeTransfer(fileId)
                // Confirmation is sent only after a successful assembly and carries the sender's
                // timestamp.
                sendDeliveryConfirmation(messageSender, baseParams.timestamp, contactId)
                
                // Resolve the local expiration of the received file from the sender's
                // expiration, the contact and the local preferences.
                val incomingPrefs = userPreferencesRepository.getUserPreferences().first()
                // The current time is passed in, so the resolver works from one fixed instant.
                val fileExpirationFields = resolveIncomingFileExpiration(
                    assembledFile.senderExpiration,
                    messageSender,
                    incomingPrefs,
                    System.currentTimeMillis()
                )

                // A name without a dot gives an empty extension, and then no MIME type is looked
                // up; "Report.PDF" gives "pdf".
                val ext = decodedSegment.fileName.substringAfterLast('.', "").lowercase()
                val mimeType = if (ext.isNotEmpty()) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
                
                // Saving runs on the IO dispatcher, off the caller's thread.
                val savedMessage = withContext(Dispatchers.IO) {
                    saveIncomingFileMessage(
                        messageSender, decodedSegment, assembledFile, mimeType, baseParams, fileExpirationFields
                    )
                }
                
                // Collectors get the saved message, not the decoded segment.
                _incomingMessages.emit(savedMessage)
                
                // Publishing runs on the Main dispatcher.
                withContext(Dispatchers.Main) {
                    publishSavedMessage(savedMessage)
                }
    
                if (BuildConfig.DEBUG) Log.d(TAG, "File received: ${decodedSegment.fileName.take(64)}")

            } catch (e: CancellationException) {
                throw e // Do not cancel transfer state on coroutine cancellation
            } catch (e: Exception) {
                Log.e(TAG, "Error handling file segment: ${e.message}", e)
                // Release any in-flight progress/cancel state held for this segment.
                // Skipped if the transfer was never started.
                val fileId = trackedFileId
                if (fileId != null) {
                    activeTransferTracker.cancelTransfer(fileId)
                }
            }
        }
    

}
