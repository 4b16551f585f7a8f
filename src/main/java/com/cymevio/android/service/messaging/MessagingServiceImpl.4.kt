package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.repository.MessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Implementation of MessagingService.
 *
 * Handles sending and receiving messages via WebRTC DataChannels.
 * Supports two transport paths:
 * 1. DataChannel - used when peer is connected
 * 2. Relay - fallback when direct P2P unavailable, backed by store-and-forward
 *
 * Publishes message status updates through a SharedFlow.
 */
@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingProtocol: MessagingProtocol,
    private val messageRepository: MessageRepository,
    private val storeForwardService: StoreForwardService,
    private val relayTransport: RelayTransport
) : MessagingService {

    /**
     * No replay and no buffer: emit suspends until every current collector takes the update, and
     * updates emitted with no collector are lost.
     */
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>()

    /**
     * Returns the message marked SENT when the relay accepts it, or null when it does not, leaving
     * the queued copy (if enqueued) for later delivery.
     */
    private suspend fun tryRelayOrQueue(
        message: ChatMessage,
        contactId: String,
        encodedMessage: String,
        reason: String
    ): ChatMessage? {
        // Best-effort backup enqueue before attempting the relay.
        try {
            // Queued before the relay attempt so a failed relay send still leaves a copy for
            // store-and-forward.
            storeForwardService.queueMessage(
                peerId = contactId,
                encodedMessage = encodedMessage,
                messageId = message.id,
                expiresAt = null // Relay backups carry no expiration
            )
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops instead of carrying on after a
            // swallowed cancel.
            if (e is CancellationException) throw e
            // If it fails to queue for backup, we can still proceed if relay succeeds.
            Log.w(TAG, "Failed to queue relay backup: ${e.message}")
        }

        // Attempt to send via immediate relay path
        val relaySuccess = relayTransport.send(contactId, encodedMessage, message.id)

        if (relaySuccess) {
            // Repository is updated before the emit, so a collector reacting to SENT reads the
            // same status from storage.
            messageRepository.updateMessageStatus(message.id, MessageStatus.SENT)
            _messageStatusUpdates.emit(MessageStatusUpdate(message.id, MessageStatus.SENT))
            return message.copy(status = MessageStatus.SENT)
        }

        return null
    }

    private suspend fun queueMessageForLaterDelivery(
        message: ChatMessage,
        contactId: String,
        encodedMessage: String
    ) {
        try {
            storeForwardService.queueMessage(
                peerId = contactId,
                encodedMessage = encodedMessage,
                messageId = message.id,
                expiresAt = message.expiresAt
            )
            Log.i(TAG, "Message queued for store-and-forward: ${message.id}")
        } catch (e: Exception) {
            // Cancellation must propagate rather than mark the message FAILED.
            if (e is CancellationException) throw e
            Log.e(TAG, "Failed to queue message for store-and-forward: ${message.id}", e)
            // Update to FAILED state
            messageRepository.updateMessageStatus(message.id, MessageStatus.FAILED)
            _messageStatusUpdates.emit(MessageStatusUpdate(message.id, MessageStatus.FAILED))
        }
    }

    override suspend fun receiveMessage(data: ByteArray, isBinary: Boolean) {
        // This entry point has no peer identity, so every handler receives a null source.
        processIncoming(data, isBinary, sourcePeerId = null)
    }

    private suspend fun processIncoming(data: ByteArray, isBinary: Boolean, sourcePeerId: String?) {
        try {
            // An unparseable payload is an error, unlike a parsed Unknown type, which is dropped.
            val parsed = messagingProtocol.parseDataChannelMessage(data, isBinary)
                ?: throw MessagingException("Failed to parse DataChannel message")

            when (parsed) {
                is DataChannelParsedMessage.TextMessage -> receiveTextMessage(parsed.encodedData, sourcePeerId)
                is DataChannelParsedMessage.RelayKeyExchange -> handleRelayKeyExchange(parsed.encodedData, sourcePeerId)
                is DataChannelParsedMessage.FileSegment -> handleFileSegment(parsed, sourcePeerId)
                is DataChannelParsedMessage.ResumeAvailable -> handleResumeAvailable(parsed, sourcePeerId)
                is DataChannelParsedMessage.ResumeAccepted -> handleResumeAccepted(parsed, sourcePeerId)
                is DataChannelParsedMessage.ResumeRejected -> handleResumeRejected(parsed, sourcePeerId)
                is DataChannelParsedMessage.Unknown -> Unit
            }

        } catch (e: MessagingException) {
            Log.e(TAG, "Failed to receive message: ${e.message}", e)
            // Rethrown unchanged so the general handler below does not wrap it a second time.
            throw e
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e(TAG, "Unexpected error receiving message: ${e.message}", e)
            throw MessagingException("Unexpected error receiving message", e)
        }
    }
}

/**
 * Exception thrown when messaging operations fail.
 */
class MessagingException(message: String, cause: Throwable? = null) : Exception(message, cause)
