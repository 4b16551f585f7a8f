package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.service.encryption.EncryptionService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val messagingProtocol: MessagingProtocol,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val userRepository: UserRepository,
    private val storeForwardService: StoreForwardService,
    private val peerDiscoveryRepository: PeerDiscoveryRepository,
    private val encryptionService: EncryptionService,
    private val ackTimeoutManager: AckTimeoutManager
) : MessagingService {

    companion object {
        private const val TAG = "MessagingService"
    }

    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(extraBufferCapacity = 50)

    /** Deliver via data channel (preferred), relay or store-forward. */
    private suspend fun deliverMessage(
        message: ChatMessage,
        contactId: String,
        content: String
    ): ChatMessage {
        try {
            // 1. Load contact
            val contact = contactRepository.getContact(contactId)
                ?: throw MessagingException("Contact not found: $contactId")

            // 2. If no public key yet, run peer discovery and re-check the contact a few times.
            // Without a key the message is never sent unencrypted.
            var recipientPublicKey = contact.publicKey.orEmpty()
            // Up to 6 discovery rounds with a 500 ms pause each, so at least 3 s pass before
            // giving up.
            if (recipientPublicKey.isEmpty()) {
                var attempts = 0
                val maxAttempts = 6
                while (attempts < maxAttempts) {
                    try {
                        peerDiscoveryRepository.discoverNow()
                    } catch (e: Exception) {
                        // Cancellation is rethrown so a cancelled send stops the retry loop
                        // instead of being logged as a failed discovery.
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        Log.w(TAG, "Peer discovery attempt failed: ${e.message}")
                    }
                    delay(500)
                    attempts++
                    val refreshed = contactRepository.getContact(contactId)
                    if (refreshed != null && !refreshed.publicKey.isNullOrEmpty()) {
                        recipientPublicKey = refreshed.publicKey.orEmpty()
                        break
                    }
                }
                if (recipientPublicKey.isEmpty()) {
                    Log.w(TAG, "Contact not verified after $maxAttempts discovery attempts, keeping message as SENDING (will not queue plaintext): ${message.id}")
                    // The stored status is left unchanged and nothing is queued, because there is
                    // no key to encrypt with.
                    return message.copy(status = MessageStatus.SENDING)
                }
            }

            // 3. Get user's instance ID (hashed for privacy)
            val userPrefs = userPreferencesRepository.getUserPreferences().first()
            if (userPrefs.instanceId.isEmpty()) {
                throw MessagingException("User not registered")
            }

            // Hash instance ID
            val hashedInstanceId = encryptionService.sha256(userPrefs.instanceId).uppercase()

            val user = userRepository.getCurrentUser()
            // With no current user, the birth date is the send time.
            val birthDate = user?.createdAt ?: System.currentTimeMillis()

            // 4. Resolve expiration mode and duration for this contact
            val freshContact = contactRepository.getContact(contactId) ?: contact
            // The contact is read again because discovery may have updated it. If the re-read
            // returns null, the first copy is used.
            val (expirationMode, expirationDuration) = ExpirationMode.resolveForContact(
                freshContact.expirationMode,
                freshContact.expirationDurationSeconds,
                userPrefs.messageExpirationMode,
                userPrefs.messageExpirationDuration
            )

            // 5. Encode message using protocol (includes per-contact relay key)
            val encodedMessage = messagingProtocol.encodeMessage(
                content = content,
                recipientPublicKey = recipientPublicKey,
                instanceId = hashedInstanceId,
                birthDate = birthDate,
                recipientRelayKey = freshContact.relayKey,
                messageTimestamp = message.timestamp,
                expirationMode = expirationMode,
                expirationDuration = expirationDuration
            )

            // 6. Preferred path: data channel. Ensure a connection exists or can be created.
            val dataChannelEstablished = messagingConnectionManager.ensureConnection(contactId)
            if (!dataChannelEstablished) {
                // A null result from tryRelayOrQueue leaves the message as SENDING rather than
                // FAILED.
                return tryRelayOrQueue(message, contactId, encodedMessage, "no data channel")
                    ?: message.copy(status = MessageStatus.SENDING)
            }

            // Wait for messaging data channel to be ready (up to 5s)
            var waitTime = 0
            val maxWaitTime = 5000
            // Polls every 100 ms, so there are at most 50 checks within the 5000 ms limit.
            while (!messagingConnectionManager.hasConnection(contactId) && waitTime < maxWaitTime) {
                delay(100)
                waitTime += 100
            }
            // Checked again because the loop also exits on timeout.
            if (!messagingConnectionManager.hasConnection(contactId)) {
                return tryRelayOrQueue(message, contactId, encodedMessage, "connection timeout")
                    ?: message.copy(status = MessageStatus.SENDING)
            }

            // 7. Try to send via data channel; on failure, fall back to relay or queue
            val dataChannelSendSucceeded = try {
                messagingConnectionManager.sendMessage(contactId, encodedMessage)
                true
            } catch (e: Exception) {
                // Cancellation must propagate. Any other send error counts as a failure and falls
                // back to relay or the queue.
                if (e is kotlinx.coroutines.CancellationException) throw e
                false
            }
            if (!dataChannelSendSucceeded) {
                return tryRelayOrQueue(message, contactId, encodedMessage, "send failed")
                    ?: message.copy(status = MessageStatus.SENDING)
            }

            // Mark as sent (data channel send succeeded)
            messageRepository.updateMessageStatus(message.id, MessageStatus.SENT)
            // With 50 extra buffer slots, emit only suspends when subscribers fall more than 50
            // updates behind.
            _messageStatusUpdates.emit(MessageStatusUpdate(message.id, MessageStatus.SENT))

            // Also queue a backup copy for store-forward.
            try {
                // The backup copy is queued only after SENT is recorded. If queueing fails, it is
                // just logged and the message stays SENT.
                storeForwardService.queueMessage(contactId, encodedMessage, message.id, digestiblePayload = null)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.w(TAG, "Failed to queue DC backup: ${e.message}")
            }

            // Arm the ack timeout watchdog for this message
            ackTimeoutManager.armWatchdog(message.id, contactId)

            return message.copy(status = MessageStatus.SENT)

        } catch (e: MessagingException) {
            messageRepository.updateMessageStatus(message.id, MessageStatus.FAILED)
            _messageStatusUpdates.emit(MessageStatusUpdate(message.id, MessageStatus.FAILED))
            throw e
        } catch (e: Exception) {
            // Cancellation is not turned into FAILED, so an aborted send is never reported as a
            // delivery failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            messageRepository.updateMessageStatus(message.id, MessageStatus.FAILED)
            _messageStatusUpdates.emit(MessageStatusUpdate(message.id, MessageStatus.FAILED))
            throw MessagingException("Failed to send message: ${e.message}", e)
        }
    }

}
