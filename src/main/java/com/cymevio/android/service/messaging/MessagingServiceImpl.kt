package com.cymevio.android.service.messaging

import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.model.PartialTransferMetadata
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.TransferProgressProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.repository.VerificationEventBus
import com.cymevio.android.domain.repository.WalCheckpointProvider
import com.cymevio.android.service.auditor.ResponderInboundGauge
import com.cymevio.android.service.call.CallManager
import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.HandshakePolicy
import com.cymevio.android.service.notification.MessageNotificationService
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Messaging service implementation: sends messages to mutually verified
 * contacts and exposes incoming messages and status updates as shared flows.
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
    internal val messagingConnectionManager: MessagingConnectionManager,
    internal val messagingProtocol: MessagingProtocol,
    internal val messageRepository: MessageRepository,
    internal val contactRepository: ContactRepository,
    internal val userPreferencesRepository: UserPreferencesRepository,
    internal val userRepository: UserRepository,
    private val cryptoKeyProvider: CryptoKeyProvider,
    internal val storeForwardService: StoreForwardService,
    internal val relayTransport: RelayTransport,
    private val peerDiscoveryRepository: PeerDiscoveryRepository,
    internal val encryptionService: EncryptionService,
    internal val messageNotificationService: MessageNotificationService,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val codeRotationProvider: CodeRotationProvider,
    private val messageExpirationService: MessageExpirationService,
    private val verificationEventBus: VerificationEventBus,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    internal val fileTransferService: FileTransferService,
    private val fileTransferProtocol: FileTransferProtocol,
    private val contentUtility: ContentUtility,
    private val activeTransferTracker: TransferProgressProvider,
    private val fileTransferResumeManager: FileTransferResumeManager,
    private val callManager: CallManager,
    internal val bilateralHandshakeService: BilateralHandshakeService,
    private val ackTimeoutManager: AckTimeoutManager,
    private val walCheckpointProvider: WalCheckpointProvider,
    private val responderInboundGauge: ResponderInboundGauge
) : MessagingService {

    @Volatile
    private var cachedKeyChain: List<DecryptionKeyCandidate>? = null

    // SupervisorJob keeps one failing child coroutine from cancelling its siblings. @Volatile
    // makes a reassigned scope visible across threads.
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val isListening = AtomicBoolean(false)

    private val pendingUnverifiedMutex = Mutex()

    private val pendingUnverifiedRelayKeys = LinkedHashMap<String, PendingUnverifiedRelayKey>()

    /**
     * Per-peer recovery cooldown timestamps, safe for access from concurrent coroutines.
     */
    private val recoveryCooldown = ConcurrentHashMap<String, Long>()

    // 60_000 ms is one minute per peer.
    private val RECOVERY_COOLDOWN_MS = 60_000L

    /**
     * Whether the cold-start recovery sweep has already run in this process.
     */
    private val coldStartSweepDone = java.util.concurrent.atomic.AtomicBoolean(false)

    // With no replay and a 64-slot buffer that drops the oldest entry, emitting never suspends. A
    // collector that falls 64 messages behind loses the earliest ones, and a late subscriber sees
    // nothing emitted before it subscribed.
    private val _incomingMessages = MutableSharedFlow<ChatMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val incomingMessages: SharedFlow<ChatMessage> = _incomingMessages.asSharedFlow()

    // Same buffering rules as incoming messages: status updates are dropped oldest-first once 64
    // are pending, and none are replayed.
    internal val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val messageStatusUpdates: SharedFlow<MessageStatusUpdate> = _messageStatusUpdates.asSharedFlow()

    companion object {
        private const val TAG = "MessagingService"

        // 120_000 ms is two minutes.
        private const val PENDING_UNVERIFIED_TTL_MS = 120_000L

        /** Hard cap on simultaneously cached unverified relay keys. Prevents
         *  unbounded memory growth when many distinct senders spray messages
         *  at the device while the receiver never adds them. */
        private const val PENDING_UNVERIFIED_CAP = 64

        /** Eşzamanlı cold-start recovery sınırı. */
        private const val COLD_START_RECOVERY_CONCURRENCY = 5
    }

    /**
     * Sends [content] to [contactId] once the contact passes the mutual-verification
     * gate, applying the contact's expiration override or the global preference.
     */
    override suspend fun sendMessage(contactId: String, content: String): ChatMessage {
        // The verification gate runs before anything is stored, so a blocked send persists no
        // message and surfaces as a MessagingException to the caller.
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            // Only the first 8 characters of the contact id are logged, followed by an ellipsis.
            Log.w(
                TAG,
                "[GATE-P4-SEND] blocking sendMessage: contact not mutually verified " +
                    contactId.take(8) + "\u2026"
            )
            throw MessagingException("Contact not mutually verified")
        }
        // Resolve expiration mode with per-contact override support
        val contact = contactRepository.getContact(contactId)
        // Takes one current snapshot of the preferences flow, suspending until a value is
        // available.
        val prefs = userPreferencesRepository.userPreferences.first()

        // Compute effective expiration: contact override or global preference
        val (effectiveMode, effectiveDuration) = ExpirationMode.resolveForContact(
            contactExpirationMode = contact?.expirationMode,
            contactExpirationDuration = contact?.expirationDurationSeconds,
            globalExpirationMode = prefs.messageExpirationMode,
            globalExpirationDuration = prefs.messageExpirationDuration
        )

        // The message is stored with the resolved expiration before delivery is attempted, and the
        // stored instance is what gets handed to delivery.
        val message = messageRepository.sendMessage(
            contactId = contactId,
            content = content,
            expirationMode = effectiveMode,
            expirationDurationSeconds = effectiveDuration
        )

        return deliverMessage(message, contactId, content)
    }

    override suspend fun resendMessage(messageId: String, contactId: String) {
        // Gate: only resend to a mutually-verified peer.
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            // Only the first 8 characters of the contact id are logged.
            Log.w("MessagingService", "[GATE-P4-SEND] blocking resendMessage: contact not mutually verified ${contactId.take(8)}…")
            throw MessagingException("Contact not mutually verified")
        }
        val message = messageRepository.getMessageById(messageId)
            ?: throw MessagingException("Message not found: $messageId")

        // Any status other than FAILED returns silently, so a repeated resend is a no-op. The
        // verification gate has already run, so an unverified contact still throws.
        if (message.status != MessageStatus.FAILED) return

        // Mark as sending again
        messageRepository.updateMessageStatus(messageId, MessageStatus.SENDING)
        // Also emit the status change to observers
        _messageStatusUpdates.emit(MessageStatusUpdate(messageId, MessageStatus.SENDING))

        try {
            deliverMessage(message, contactId, message.content)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Restore FAILED so the message can be retried again, then re-throw to the caller.
            messageRepository.updateMessageStatus(messageId, MessageStatus.FAILED)
            _messageStatusUpdates.emit(MessageStatusUpdate(messageId, MessageStatus.FAILED))
            throw e
        }
    }

    /**
     * Full retry: reset the queue entry for [messageId], then redeliver via [resendMessage].
     *
     * A [CancellationException] thrown by the reset step is re-thrown so cooperative cancellation
     * can never be swallowed here. Any other reset failure is logged and the resend is still
     * attempted; resend failures (e.g. peer unverified) propagate to the caller.
     */
    override suspend fun retryFailedMessage(messageId: String, contactId: String) {
        try {
            storeForwardService.resetForRetry(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "Failed to reset queue entry for retry ${messageId.take(8)}: ${e.message}")
            // Fall through: still attempt the resend.
        }
        resendMessage(messageId, contactId)
    }

    /**
     * Permanently delete a failed message.
     *
     * Cancels any pending ACK-timeout watchdog, purges the queue entries for [messageId],
     * deletes the message row and finally runs a WAL checkpoint.
     *
     * The queue purge is best-effort and does not gate the row delete. Failures of the purge,
     * the row delete and the WAL checkpoint are logged and swallowed; cancellation is re-thrown.
     */
    override suspend fun deleteFailedMessage(messageId: String, contactId: String) {
        // The watchdog is cancelled before any step that can fail, so it is stopped even if every
        // later step fails.
        ackTimeoutManager.cancelWatchdog(messageId)
        try {
            storeForwardService.purgeByOriginalMessageId(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "Failed to purge queue for ${messageId.take(8)} on delete: ${e.message}")
        }
        // Runs even when the purge failed, so a queue error never keeps the row.
        try {
            messageRepository.deleteMessageById(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MessagingService", "Failed to delete message row ${messageId.take(8)}", e)
        }
        try {
            // Runs whether or not the row delete succeeded.
            walCheckpointProvider.walCheckpoint()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "WAL checkpoint failed after delete ${messageId.take(8)}: ${e.message}")
        }
    }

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
            val userPrefs = userPreferencesRepository.userPreferences.first()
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
                plaintext = content,
                recipientPublicKey = recipientPublicKey,
                senderInstanceHash = hashedInstanceId,
                senderBirthDate = birthDate,
                recipientRelayKey = freshContact.relayKey,
                timestampMs = message.timestamp,
                expirationMode = expirationMode,
                expirationDurationSeconds = expirationDuration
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
                storeForwardService.queueMessage(contactId, encodedMessage, message.id)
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
                contactId = contactId,
                encryptedContent = encodedMessage,
                originalMessageId = message.id,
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
                contactId = contactId,
                encryptedContent = encodedMessage,
                originalMessageId = message.id,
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

    /** Receive a text message, routing handshake envelopes to the handshake service. */
    private suspend fun receiveTextMessage(encodedMessage: String, connectionContactId: String?) {
        val decryptionKeys = getDecryptionKeyChain()

        // Handshake offers, acks and key-continuity messages are verify envelopes tagged by "a99".
        try {
            val envelope = messagingProtocol.decodeVerifyEnvelope(encodedMessage, decryptionKeys)
            // A missing or unrecognised tag falls through, and the same payload is then decoded as
            // a regular message.
            when (envelope.innerParams["a99"]) {
                "4" -> {
                    // Hashes are upper-cased here and below so that lookups and handshake calls
                    // always see one form of a sender's hash.
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleIncomingOffer(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
                "5" -> {
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleIncomingAck(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
                "7" -> {
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleKeyContinuity(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: MessagingProtocolException) {
            // Not a verify envelope; decode it as a regular message below.
        }

        val decoded = messagingProtocol.decodeMessage(encodedMessage, decryptionKeys)
        val senderHash = decoded.senderInstanceHash.uppercase()

        val senderContact = findKnownSender(senderHash, connectionContactId)

        // This runs before the verification gate, so a known but unverified contact still gets a
        // key refresh when the primary key was used.
        if (decoded.decryptedWithKeyTag == "primary" && senderContact != null) {
            maybeSendRelayKeyRefresh(senderContact)
        }

        // Read receipts and delivery confirmations sit after this gate, so they are also dropped
        // for unknown or unverified senders.
        if (senderContact == null || !senderContact.isMutuallyVerified) {
            // Only the first 8 characters of the hash are logged.
            Log.w(TAG, "[GATE-P3] dropping ${if (senderContact == null) "unknown" else "unverified"} sender msg ${senderHash.take(8)}…")
            return
        }

        if (decoded.isReadReceipt) {
            handleReadReceipt(decoded, connectionContactId)
            return
        }

        if (decoded.isDeliveryConfirmation) {
            handleDeliveryConfirmation(decoded, connectionContactId)
            return
        }

        // The ID is derived from the sender and message fields so the lookup below can detect a
        // repeat.
        val messageId = messagingProtocol.buildIncomingMessageId(
            partnerName = senderHash,
            timestamp = decoded.timestamp.toString(),
            timeCode = decoded.timeCode,
            message = decoded.content,
        )

        val existing = messageRepository.getMessageById(messageId)
        // A repeat is acked again but is not stored, emitted or notified.
        if (existing != null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Duplicate message, re-acking: $messageId")
            sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
            return
        }

        val messageContactId = senderContact.id

        val exp = decoded.expiration
        val incomingExpirationMode = exp?.mode
        // This keeps the duration as sent. Only expiresAt below is capped.
        val incomingTotalDurationMs = exp?.durationMs
        val incomingExpiresAt = when (exp?.mode) {
            ExpirationMode.TIMED, ExpirationMode.CUSTOM -> {
                // Timers are capped at seven days.
                val durationMs = exp.durationMs.coerceAtMost(604_800_000L)
                // The deadline counts from local receipt time, not from the sender's timestamp.
                System.currentTimeMillis() + durationMs
            }
            ExpirationMode.BURN_ON_READ -> null
            ExpirationMode.NEVER, null -> null
        }

        var msg = ChatMessage.createIncoming(
            id = messageId,
            contactId = messageContactId,
            content = decoded.content,
            type = MessageType.TEXT,
            timestamp = decoded.timestamp,
        )
        // For NEVER or no expiration, the defaults from createIncoming are kept.
        if (incomingExpirationMode != null && incomingExpirationMode != ExpirationMode.NEVER) {
            msg = msg.copy(
                expirationMode = incomingExpirationMode,
                expiresAt = incomingExpiresAt,
                totalDurationMs = incomingTotalDurationMs,
            )
        }

        val storedNew = messageRepository.receiveMessage(msg)
        // False means the row already existed, for example if it was stored after the lookup
        // above.
        if (!storedNew) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Duplicate at DB level, re-acking: $messageId")
            sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
            return
        }

        _incomingMessages.emit(msg)

        // Post the system notification. Wrapped in its own try/catch so a notification-side failure never prevents delivery ack.
        try {
            messageNotificationService.notifyIncomingMessage(msg)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "Failed to post notification", e)
        }

        // Acknowledge delivery once the message is stored.
        sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
    }

    /**
     * Looks up the known contact matching `senderHash`, using
     * `fallbackContactId` as the routing hint.
     */
    private suspend fun findKnownSender(senderHash: String, fallbackContactId: String?): Contact? =
        com.cymevio.android.service.messaging.findKnownSender(senderHash, fallbackContactId, contactRepository)

    /**
     * Fail-closed verification gate. Returns true only if the contact is a
     * verified connection peer.
     */
    private suspend fun isVerifiedConnectionPeer(contactId: String): Boolean =
        com.cymevio.android.service.messaging.isVerifiedConnectionPeer(contactId, contactRepository)

    override suspend fun sendReadReceipt(contactId: String, readUpToTimestampMs: Long) {
        // Every failure below is logged and swallowed, so a caller never sees an exception here
        // except cancellation.
        try {
            // Do NOT send a read receipt on an unverified wire.
            if (!isVerifiedConnectionPeer(contactId)) {
                if (BuildConfig.DEBUG) Log.w(TAG, "[GATE-P4-SEND] blocking read receipt: contact not mutually verified ${contactId.take(8)}…")
                return
            }

            val contact = contactRepository.getContact(contactId)
            if (contact == null) {
                Log.w(TAG, "Read receipt skipped: contact not found $contactId")
                return
            }

            val publicKeyBytes = contact.publicKey
            if (publicKeyBytes.isNullOrEmpty()) {
                Log.w(TAG, "Read receipt skipped: no public key for ${contactId.take(8)}...")
                return
            }

            val userPreferences = userPreferencesRepository.userPreferences.first()
            if (userPreferences.instanceId.isEmpty()) return

            // The sender is identified by the uppercased SHA-256 of this install's instanceId. An
            // empty instanceId has already returned above.
            val senderHash = encryptionService.sha256(userPreferences.instanceId).uppercase()

            val currentUser = userRepository.getCurrentUser()
            // With no current user, the current time stands in for the vault birth time.
            val vaultBirthTimeMs = currentUser?.createdAt ?: System.currentTimeMillis()

            val encoded = messagingProtocol.encodeReadReceipt(
                readUpToTimestampMs = readUpToTimestampMs,
                recipientPublicKey = publicKeyBytes,
                recipientRelayKey = contact.relayKey,
                senderInstanceHash = senderHash,
                senderBirthDate = vaultBirthTimeMs
            )

            // Try live DataChannel (fast path)
            val dcSent = if (messagingConnectionManager.hasConnection(contactId)) {
                // The result of this send only feeds the debug log. The relay send below runs
                // either way, so the peer may receive the same receipt twice.
                try {
                    messagingConnectionManager.sendMessage(contactId, encoded)
                    true
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not turned into a relay fallback.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Read receipt DC send failed (falling back to relay)", e)
                    false
                }
            } else false

            // Native relay
            relayTransport.send(contactId, encoded, "read-receipt")

            if (BuildConfig.DEBUG) Log.d(TAG, "Read receipt sent to ${contactId.take(8)}... (dc=$dcSent, relay=true)")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still stops when
            // cancelled.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send read receipt to $contactId", e)
        }
    }

    private suspend fun maybeSendRelayKeyRefresh(contact: Contact) {
        // Re-reads the contact, since the passed-in copy may be stale.
        val latest = contactRepository.getContact(contact.id) ?: return
        val contactPubKey = latest.publicKey
        val instanceName = latest.instanceName
        if (contactPubKey.isNullOrEmpty()) return
        // A refresh is sent only when a public key and an instance name are known and no relay key
        // is stored yet. Any send failure is logged, not thrown.
        if (!latest.relayKey.isNullOrEmpty()) return
        if (instanceName == null) return
        Log.i(TAG, "Primary fallback detected, sending relay key refresh to ${contact.id.take(8)}...")
        try {
            // The peer id only keys the pending queue used when no channel is open; the
            // channel-ready flush (RelayKeyFlushCollector) sends the key again for a contact
            // that still has none.
            relayKeyExchangeService.sendRelayKeyToPeer(
                contactId = latest.id,
                peerId = latest.nameHash ?: latest.id,
                recipientPublicKey = contactPubKey,
                instanceName = instanceName
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send relay key refresh", e)
        }
    }

    /**
     * Handle an incoming read receipt.
     *
     * Looks up the outgoing messages to the sender up to the receipt's cutoff timestamp,
     * marks them as READ, triggers burn-on-read for them and notifies observers.
     *
     * @param decoded The decoded READ_RECEIPT wire message.
     */
    private suspend fun handleReadReceipt(decoded: DecodedMessage, connectionContactId: String?) {
        val cutoff = decoded.readUpToTimestampMs
        // A zero or negative cutoff carries no read position, so nothing is marked.
        if (cutoff <= 0) return

        // Upper-cased before every lookup so differently cased hashes resolve to the same contact.
        val senderHash = decoded.senderInstanceHash.uppercase()
        // Lookup order is instance name, then name hash, then the connection's contact; if all
        // miss, the receipt is dropped.
        val contact = contactRepository.getContactByInstanceName(senderHash)
            ?: contactRepository.getContactByNameHash(senderHash)
            ?: connectionContactId?.let { contactRepository.getContact(it) }
            ?: return

        val messageIds = messageRepository.getOutgoingMessageIdsForReadReceipt(contact.id, cutoff)
        if (messageIds.isEmpty()) return

        // One timestamp serves as both the read time and the burn-on-read start, so the two stay
        // consistent.
        val now = System.currentTimeMillis()
        messageRepository.markMessagesAsRead(messageIds, now)
        messageExpirationService.triggerBurnOnReadForMessages(messageIds, now)

        messageIds.forEach { messageId ->
            _messageStatusUpdates.emit(
                MessageStatusUpdate(messageId = messageId, newStatus = MessageStatus.READ)
            )
        }
    }

    /**
     * Handle an incoming delivery confirmation.
     *
     * The confirmed timestamp ([DecodedMessage.confirmedTimestampMs]) is the original
     * sender-assigned timestamp of the message being confirmed, which identifies which
     * outgoing message to mark as DELIVERED.
     *
     * @param decoded The decoded DELIVERY_CONFIRMATION wire message.
     */
    private suspend fun handleDeliveryConfirmation(decoded: DecodedMessage, connectionContactId: String?) {
        val confirmedTs = decoded.confirmedTimestampMs
        if (confirmedTs <= 0) return

        val senderHash = decoded.senderInstanceHash.uppercase()
        val contact = contactRepository.getContactByInstanceName(senderHash)
            ?: contactRepository.getContactByNameHash(senderHash)
            ?: connectionContactId?.let { contactRepository.getContact(it) }
            ?: return

        val rows = messageRepository.markMessageConfirmed(contact.id, confirmedTs)
        // Zero rows means no matching message or one already confirmed, so a duplicate
        // confirmation neither cancels a watchdog nor re-emits DELIVERED.
        if (rows <= 0) return

        val messageId = messageRepository.getMessageIdByTimestamp(contact.id, confirmedTs) ?: return

        // Cancel pending watchdog — no retry needed
        ackTimeoutManager.cancelWatchdog(messageId)

        // Notify observers
        _messageStatusUpdates.emit(
            MessageStatusUpdate(messageId = messageId, newStatus = MessageStatus.DELIVERED)
        )

        // Remove the SF backup for this message —
        // the recipient has confirmed receipt, so the backup is no longer needed.
        storeForwardService.removeBackupByOriginalMessageId(messageId)
    }

    /**
     * Fire-and-forget: Sends a [WireMessage.Type.DELIVERY_CONFIRMATION] back to [senderContact]
     * confirming we received a transport-layer message with [originalTimestampMs].
     *
     * Errors are silently ignored.
     */
    private fun sendDeliveryConfirmation(senderContact: Contact, originalTimestampMs: Long, connectionContactId: String?) {
        scope.launch {
            try {
                sendDeliveryConfirmationTask(senderContact, originalTimestampMs, connectionContactId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancelling the scope still stops this coroutine; the broad catch
                // below would otherwise swallow it.
                throw e
            } catch (_: Exception) { /* ignore — fire-and-forget delivery confirmation */ }
        }
    }

    /**
     * Handles an incoming relay key exchange.
     *
     * Handshake envelopes (a99=4/5/7) are passed to [bilateralHandshakeService].
     * Otherwise the connection parameters are decoded: data from unknown senders
     * is buffered, and for known contacts the received relay keys are stored,
     * a recovery handshake may be triggered and the sender's birth date is saved.
     */
    private suspend fun handleRelayKeyExchange(encodedData: String, connectionContactId: String?) {
        try {
            val keyChain = getDecryptionKeyChain()

            // ── Internal handshakes (a99=4/5) + key continuity (a99=7) ──
            try {
                // The envelope decode is tried first. Only MessagingProtocolException falls
                // through; any other failure aborts the whole exchange through the outer catch.
                val verifyEnvelope = messagingProtocol.decodeVerifyEnvelope(encodedData, keyChain)
                val code = verifyEnvelope.innerParams["a99"]
                if (code == "4") {
                    bilateralHandshakeService.handleIncomingOffer(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                if (code == "5") {
                    bilateralHandshakeService.handleIncomingAck(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                if (code == "7") {
                    bilateralHandshakeService.handleKeyContinuity(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                // Other a99 values: fall through
            } catch (_: MessagingProtocolException) {
                // Not a valid PRVC envelope — proceed with relay key exchange
            }

            val params = messagingProtocol.decodeConnectionParameters(encodedData, keyChain)

            // Uppercased so that contact lookups and buffer keys match whatever casing the sender
            // uses.
            val senderHash = params.senderInstanceHash.uppercase()
            
            // Find contact by instanceName first
            var contact = contactRepository.getContactByInstanceName(senderHash)
            if (contact == null) {
                // Fallback: try saved name hash
                contact = contactRepository.getContactByNameHash(senderHash)
            }
            if (contact == null && connectionContactId != null) {
                contact = contactRepository.getContact(connectionContactId)
            }

            // ── Buffer keys when the contact is unverified ──────
            // If we don't know the sender yet, store the encoded data keyed by
            // senderInstanceHash.
            if (contact == null) {
                // The map is not thread-safe and concurrent exchanges can reach this point, so
                // every access goes through the mutex.
                pendingUnverifiedMutex.withLock {
                    // Cap: drop oldest if we're full and this is a new sender.
                    while (pendingUnverifiedRelayKeys.size >= PENDING_UNVERIFIED_CAP &&
                        !pendingUnverifiedRelayKeys.containsKey(senderHash)
                    ) {
                        // Insertion order makes the first key the oldest sender; overwriting an
                        // existing sender keeps its slot, so a repeat sender never evicts anyone.
                        // The break only guards an empty map.
                        val firstKey = pendingUnverifiedRelayKeys.keys.firstOrNull() ?: break
                        pendingUnverifiedRelayKeys.remove(firstKey)
                    }

                    // Only the latest payload per sender is kept; earlier buffered data for the
                    // same hash is replaced.
                    pendingUnverifiedRelayKeys[senderHash] = PendingUnverifiedRelayKey(
                        encodedData = encodedData,
                        connectionContactId = connectionContactId
                    )
                }
                return
            }

            // Rebuild the relay key params from the decoded ConnectionParameters.
            val innerParams = mutableMapOf<String, String>()
            params.relayKey?.let { innerParams["a0000"] = it }
            params.forwardingPublicKey?.let { innerParams["a0001"] = it }
            params.senderInstanceHash?.let { innerParams["a1"] = it }

            // ── Unified bilateral RVC exchange ──────────────────────────────
            if (innerParams.isNotEmpty()) {
                // A zero or negative timestamp is passed as null.
                val ts = if (params.timestamp > 0) params.timestamp else null
                val result = relayKeyExchangeService.processReceivedRelayKeys(
                    contact.id, innerParams, envelopeTimestampMs = ts
                )
                // Re-read after processing, because the stored keys change the contact, and the
                // event and recovery check need the updated state.
                val refreshed = contactRepository.getContact(contact.id)
                if (result == RelayKeyExchangeService.RelayKeyResult.STORED_NEW && refreshed != null) {
                    val hash = refreshed.instanceName ?: senderHash
                    // A missing alias becomes an empty string; when create returns null, no event
                    // is emitted, but the cache is still cleared.
                    InstanceVerifiedEvent.create(refreshed.alias ?: "", hash)
                        ?.let { instanceVerifiedEmitter.emitVerified(it) }
                    // New keys stored → invalidate KeyChain cache
                    clearKeyChainCache()
                }

                // ── Automatic recovery handshake ──────
                // Fires for a trusted contact with both keys present that has not
                // yet received an ACK, unless verification is stuck, the circuit
                // breaker is open or the recovery cooldown has not expired.
                if (refreshed != null) {
                    val looksLikeReinstall =
                        refreshed.trusted &&
                        !refreshed.relayKey.isNullOrBlank() &&
                        !refreshed.publicKey.isNullOrBlank() &&
                        refreshed.lastAckReceivedAt == null &&
                        refreshed.problems != "VerificationStuck" &&
                        !HandshakePolicy.isCircuitOpen(refreshed.consecutiveTimeouts) &&
                        recoveryCooldownExpired(contact.id)
                    if (looksLikeReinstall) {
                        // Marked before the call so that a failing handshake still starts the
                        // cooldown and the next exchange does not retry at once.
                        markRecoveryFired(contact.id)
                        try {
                            bilateralHandshakeService.onReachedS3(refreshed)
                        } catch (ce: kotlinx.coroutines.CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            Log.w(TAG, "onReachedS3 recovery trigger failed: ${e.message}", e)
                        }
                    }
                }
            }

            // Runs even when no relay keys were present, and only for a positive birth date.
            if (params.senderBirthDate > 0L) {
                contactRepository.updateBirthDate(contact.id, params.senderBirthDate)
            }

        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
            // Failures are logged and not propagated, so one bad payload never reaches the caller.
            Log.w(TAG, "handleRelayKeyExchange failed: ${e.message}")
        }
    }

    override fun startListening() {
        // A fresh scope is created for each start, and the local copy keeps every launch below on
        // that scope even if the field is reassigned later.
        val capturedScope = synchronized(this) {
            // Repeated calls while already listening return here, so handlers and collectors are
            // set up once per listening period.
            if (!isListening.compareAndSet(false, true)) return
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope
        }
        // Handlers are registered before the services start, so events raised during start already
        // have a handler.
        storeForwardService.setAckTimeoutHandlers(
            armer = { originalMessageId, contactId ->
                ackTimeoutManager.armWatchdog(originalMessageId, contactId)
            },
            canceller = { originalMessageId ->
                ackTimeoutManager.cancelWatchdog(originalMessageId)
            },
            checker = { originalMessageId ->
                ackTimeoutManager.isAwaitingAck(originalMessageId)
            },
        )
        storeForwardService.setPermanentFailureListener { originalMessageId, _, _ ->
            try {
                val flipped = messageRepository.updateStatusUnlessTerminal(
                    originalMessageId,
                    MessageStatus.FAILED
                )
                // Messages that are already terminal keep their expiration metadata and produce no
                // status update.
                if (!flipped) return@setPermanentFailureListener
                messageRepository.clearExpirationMetadata(originalMessageId)
                _messageStatusUpdates.emit(
                    MessageStatusUpdate(originalMessageId, MessageStatus.FAILED)
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot swallow it and keep a
                // cancelled caller running.
                throw e
            } catch (e: Exception) {
                // Best-effort: any failure while marking the message failed is ignored.
            }
        }

        messagingConnectionManager.start()
        storeForwardService.start()
        messageExpirationService.start()

        capturedScope.launch {
            messagingConnectionManager.incomingMessages.collect { incoming ->
                onIncomingMessage(incoming)
            }
        }

        capturedScope.launch {
            // A verified instance: replay its buffered relay key, connect, and advance the
            // handshake to S3 for a trusted contact still waiting for an ACK.
            verificationEventBus.instanceVerifiedEvents.collect(
                InstanceVerifiedCollector(this@MessagingServiceImpl, capturedScope)
            )
        }

        capturedScope.launch {
            codeRotationProvider.rotationConfirmed.collect(RotationConfirmedCollector(this@MessagingServiceImpl))
        }

        capturedScope.launch {
            storeForwardService.deliveryEvents.collect(DeliveryEventCollector(this@MessagingServiceImpl))
        }

        // The cold-start recovery sweep runs at most once, even if listening is restarted.
        if (coldStartSweepDone.compareAndSet(false, true)) {
            capturedScope.launch { runColdStartRecoverySweep() }
        }
    }

    /**
     * Takes one message off the connection manager's inbound queue and processes it with the
     * connection's contact as the source. A message that fails is logged by [processIncoming]
     * and dropped, so the collector keeps running.
     */
    private suspend fun onIncomingMessage(incoming: MessagingConnectionManager.IncomingMessage) {
        responderInboundGauge.onInboundDequeued()
        try {
            processIncoming(incoming.message.data, incoming.message.isBinary, incoming.contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: MessagingException) {
            // Already logged by processIncoming.
        }
    }

    /** Trusted, relay + public key'i olan ama hiç ACK almamış contact'lar için
     *  throttle'lı recovery başlatır ve hepsinin bitmesini bekler. */
    private suspend fun runColdStartRecoverySweep() {
        // Cancellation is rethrown so that coroutine cancellation is not swallowed as a sweep
        // failure.
        try {
            val contacts = contactRepository.getAllContacts()
            val candidates = contacts.filter { c ->
                c.trusted &&
                    !c.relayKey.isNullOrBlank() &&
                    !c.publicKey.isNullOrBlank() &&
                    c.lastAckReceivedAt == null
            }
            if (candidates.isEmpty()) return

            // A new semaphore for each sweep, shared by all its jobs, so at most 5 contacts are
            // processed at once.
            val throttle = Semaphore(COLD_START_RECOVERY_CONCURRENCY)
            val jobs = candidates.map { c ->
                scope.launch { runColdStartRecovery(throttle, c) }
            }
            // These jobs run in the class scope, not as children of the caller. Cancelling the
            // caller ends this wait but not the jobs already launched.
            jobs.forEach { it.join() }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "cold-start sweep failed: ${e.message}")
        }
    }

    /**
     * Owner-key rotation sonrası stale entry reset.
     */
    internal suspend fun handleOwnRotationConfirmed() {
        // In-call guard — aktif call sırasında reset yok.
        val callStatus = callManager.callState.value.status
        // A reset only runs when no call is active, meaning the status is IDLE or ENDED.
        if (callStatus != CallStatus.IDLE && callStatus != CallStatus.ENDED) {
            return
        }
        // Her contact (instanceName) için stale bilateral state'i temizle.
        try {
            // Contacts without an instanceName are skipped. The first failure stops clearing for
            // the remaining contacts, but the reset below still runs.
            contactRepository.getAllContacts().forEach { c ->
                val inst = c.instanceName ?: return@forEach
                bilateralHandshakeService.clearStateForPeer(inst)
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "OWN_ROTATION clearState failed (non-fatal): ${e.message}")
        }
        try {
            messagingConnectionManager.resetForOwnRotation()
            relayKeyExchangeService.reset()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "OWN_ROTATION reset failed: ${e.message}")
            // If the reset fails, discovery is skipped.
            return
        }
        try { peerDiscoveryRepository.discoverNow() } catch (e: CancellationException) { throw e }
        catch (e: Exception) { /* non-fatal */ }
    }

    /** Son tetiklemeden bu yana RECOVERY_COOLDOWN_MS geçtiyse (ya da hiç tetiklenmediyse) true. */
    private fun recoveryCooldownExpired(contactId: String): Boolean {
        val last = recoveryCooldown[contactId] ?: return true
        // With the interval at exactly RECOVERY_COOLDOWN_MS, the result is already true. If the
        // clock moves backwards, the result stays false.
        return System.currentTimeMillis() - last >= RECOVERY_COOLDOWN_MS
    }

    /** Contact için recovery tetikleme zamanını şimdi olarak kaydeder. */
    internal fun markRecoveryFired(contactId: String) { recoveryCooldown[contactId] = System.currentTimeMillis() }

    internal suspend fun replayPendingRelayKey(instanceName: String, contactId: String) {
        // The entry is removed under the mutex, so concurrent callers replay a given instance's
        // key at most once.
        val pending = pendingUnverifiedMutex.withLock {
            pendingUnverifiedRelayKeys.remove(instanceName)
        } ?: return
        // Pending keys older than two minutes are dropped.
        if (System.currentTimeMillis() - pending.queuedAtMs > PENDING_UNVERIFIED_TTL_MS) return
        try {
            handleRelayKeyExchange(pending.encodedData, contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "replayPendingRelayKey failed: ${e.message}")
        }
    }

    override fun stopListening() {
        synchronized(this) {
            // Only the caller that flips the flag from true to false cancels the scope and runs
            // the teardown below. A repeated or concurrent stop returns here without doing
            // anything.
            if (!isListening.compareAndSet(true, false)) return
            scope.cancel()
        }
        // Forces the next lookup to rebuild the chain from the keys present at that time.
        clearKeyChainCache()
        // Drain handshake-pending map so re-entry starts clean.
        runBlocking { bilateralHandshakeService.clearAllPendingOffers() }
        storeForwardService.stop()
        messageExpirationService.stop()
        messagingConnectionManager.stop()
    }

    fun clearKeyChainCache() {
        cachedKeyChain = null
    }

    /**
     * Returns the decryption key chain, preferring the cached one when available.
     * Candidate keys are tried in order:
     * 1. Current relay key
     * 2. Previous relay key
     * 3. Forwarding key
     * 4. Primary key from the user's keystore alias
     *
     * Callers must invoke [clearKeyChainCache] when the key material changes externally.
     */
    private suspend fun getDecryptionKeyChain(): List<DecryptionKeyCandidate> {
        // The read is unlocked, so concurrent first calls may each build a chain; the last one
        // written is kept.
        cachedKeyChain?.let { return it }
        val chain = buildDecryptionKeyChain()
        cachedKeyChain = chain
        return chain
    }

    private suspend fun buildDecryptionKeyChain(): List<DecryptionKeyCandidate> {
        val keys = mutableListOf<DecryptionKeyCandidate>()
        // Current relay key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.relayKeyAlias)?.let { relayKey ->
            keys.add(DecryptionKeyCandidate(key = relayKey, tag = "relay"))
        }
        // Previous relay key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.relayKeyPreviousAlias)?.let { prevKey ->
            keys.add(DecryptionKeyCandidate(key = prevKey, tag = "previousRelay"))
        }
        // Forwarding key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.forwardingKeyAlias)?.let { fwdKey ->
            keys.add(DecryptionKeyCandidate(key = fwdKey, tag = "forwarding"))
        }
        // Primary private key under the user's keystore alias, if one is set
        val prefs = userPreferencesRepository.userPreferences.first()
        val alias = prefs.keystoreAlias
        // An empty alias means no primary key, and the lookup is skipped.
        if (alias.isNotEmpty()) {
            cryptoKeyProvider.getPrivateKey(alias)?.let { primaryKey ->
                keys.add(DecryptionKeyCandidate(key = primaryKey, tag = "primary"))
            }
        }
        // Throwing here skips the cache assignment, so the next call tries the lookup again.
        if (keys.isEmpty()) {
            throw MessagingException("No private keys available for decryption")
        }
        return keys
    }

    override fun sendFile(
        contactId: String,
        uri: Uri,
        displayFileName: String?,
    ): Flow<FileTransferProgress> {
        // Wrapping the call in a flow defers it until collection, and flowOn runs it on the
        // Default dispatcher.
        return flow { sendFileFlow(this@MessagingServiceImpl, this, contactId, uri, displayFileName) }
            .flowOn(Dispatchers.Default)
    }

    override suspend fun cancelFileTransfer(transferId: String) {
        fileTransferService.cancelTransfer(transferId)
    }

                    // ==================== FILE TRANSFER ====================
                    
                    
                    private suspend fun handleFileSegment(
            parsed: DataChannelParsedMessage.FileSegment,
            contactId: String?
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
                if (messageSender == null || !messageSender.isMutuallyVerified) {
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
                    segmentCode = decodedSegment.segmentCode,
                    decryptedData = decodedSegment.chunkData,
                    nSegments = totalSegments,
                    fileName = decodedSegment.fileName,
                    senderExpiration = decodedSegment.expiration
                )
    
                // Save transfer metadata for resume after app restarts (first segment only)
                if (result.receivedCount == 1) {
                    fileTransferResumeManager.saveTransferMetadata(
                        PartialTransferMetadata(
                            fileId = fileId,
                            fileName = decodedSegment.fileName,
                            nSegments = totalSegments,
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
                val incomingPrefs = userPreferencesRepository.userPreferences.first()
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
                    notifyIncomingFileMessage(savedMessage)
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
                rateBytesPerSec = 0f)

            android.util.Log.d("MessagingService", "Resume accepted: restored state for ${parsed.fileId.take(32)} (${receivedCodes.size}/${meta.nSegments})")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            android.util.Log.e("MessagingService", "Error handling resumeAccepted: ${e.message}", e)
        }
    }

    private suspend fun handleResumeRejected(
        parsed: DataChannelParsedMessage.ResumeRejected,
        connectionContactId: String?
    ) {
        // Only a verified peer may cancel a pending resume.
        if (connectionContactId == null || !isVerifiedConnectionPeer(connectionContactId)) {
            // The dropped message changes no resume state; the pending entry and partial file stay
            // as they were.
            Log.w("MessagingService", "[GATE-P3-FILE] dropping resumeRejected from ${if (connectionContactId == null) "unattributed" else "unverified"} peer")
            return
        }
        // Cleared before the try, so the resume is no longer pending even when the cleanup below
        // throws.
        fileTransferResumeManager.clearResumePending(parsed.fileId)
        try {
            fileTransferService.cleanupPartialTransfer(parsed.fileId)
            // The file id is cut to 32 characters in the log.
            Log.d("MessagingService", "Resume rejected for ${parsed.fileId.take(32)}: ${parsed.reason}, cleaned up")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            Log.e("MessagingService", "Error handling resumeRejected: ${e.message}", e)
        }
    }

    // MARK: - File Expiration Resolution

    /**
     * Resolved disappearing-settings fields for a file row. When no disappearing
     * mode is in effect the mode/duration/expiresAt are null.
     */
    internal data class FileExpirationFields(
        val mode: ExpirationMode?,
        val durationSeconds: Double?,
        val expiresAt: Long?,
        /** The on-wire `{expirationMode, expirationDuration}` JSON, for FILE_START (null when OFF). */
        val payload: String?
    ) {
        companion object {
            /**
             * The payload is null too, so nothing about expiration is sent with FILE_START.
             */
            val NONE = FileExpirationFields(null, null, null, null)
        }
    }

    /**
     * Persist an OUTGOING file row on the IO dispatcher, stamping the
     * disappearing-settings fields taken from [expiration].
     */
    internal suspend fun saveOutgoingFileRow(
        contactId: String,
        fileMeta: FileTransferService.FileMetadata,
        fileLocalPath: String,
        status: MessageStatus,
        protocolTimestampMs: Long,
        expiration: FileExpirationFields
    ): ChatMessage = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher, so callers on the main thread can await the saved row.
        messageRepository.saveFileMessage(
            contactId = contactId,
            fileName = fileMeta.fileName,
            fileSize = fileMeta.fileSize,
            fileMimeType = fileMeta.mimeType ?: "application/octet-stream",
            fileLocalPath = fileLocalPath,
            direction = MessageDirection.OUTGOING,
            status = status,
            protocolTimestamp = protocolTimestampMs,
            expirationMode = expiration.mode,
            expirationDurationSeconds = expiration.durationSeconds,
            expiresAt = expiration.expiresAt
        )
    }

    /**
     * Resolve the disappearing clock for an OUTGOING file row from the per-contact →
     * global-default cascade. Returns the resolved fields plus the payload to hand the
     * receiver. No mode in effect → [FileExpirationFields.NONE].
     */
    internal fun resolveOutgoingFileExpiration(
        contact: Contact,
        prefs: com.cymevio.android.domain.model.UserPreferences,
        sentAtMs: Long
    ): FileExpirationFields {
        val (mode, durationSec) = ExpirationMode.resolveForContact(
            contact.expirationMode,
            contact.expirationDurationSeconds,
            prefs.messageExpirationMode,
            prefs.messageExpirationDuration
        )
        // Without a mode the resolved duration is ignored and the row gets no expiry.
        if (mode == null) return FileExpirationFields.NONE
        // Clamp to the seven-day ceiling.
        val clamped = durationSec.coerceAtMost(604800.0)
        // Seconds become whole milliseconds, with any fraction below one millisecond dropped, e.g.
        // 1.5 s gives 1500 ms and 604800.0 s gives 604800000 ms.
        val expiresAtMs = ExpirationMode.computeExpiresAt(mode, (clamped * 1000).toLong(), sentAtMs)
        // An empty payload is treated as absent.
        val payload = contentUtility.buildExpirationPayload(mode, clamped)
        return FileExpirationFields(
            mode = mode,
            durationSeconds = clamped,
            expiresAt = expiresAtMs,
            payload = payload.ifEmpty { null }
        )
    }

    /**
     * Resolve the disappearing clock for an INCOMING file row — the receiver-side mirror of
     * [resolveOutgoingFileExpiration]. Uses the sender's expiration when one was sent,
     * otherwise the per-contact → global-default cascade.
     *
     * @param now the instant the expiry is measured from.
     */
    private fun resolveIncomingFileExpiration(
        payload: ExpirationPayload?,
        contact: Contact,
        prefs: com.cymevio.android.domain.model.UserPreferences,
        now: Long
    ): FileExpirationFields {
        // When a payload is present, its values are used and the local per-contact and global
        // cascade is skipped entirely.
        val (mode, durationSec) = payload?.let { it.mode to it.durationSeconds }
            ?: ExpirationMode.resolveForContact(
                contact.expirationMode,
                contact.expirationDurationSeconds,
                prefs.messageExpirationMode,
                prefs.messageExpirationDuration
            )
        if (mode == null) return FileExpirationFields.NONE
        // Clamp the incoming duration to the seven-day ceiling.
        val clamped = durationSec.coerceAtMost(604800.0)
        return FileExpirationFields(
            mode = mode,
            durationSeconds = clamped,
            // expiresAtMs is absolute and computed here by the receiver.
            expiresAt = ExpirationMode.computeExpiresAt(mode, (clamped * 1000).toLong(), now),
            payload = null // only the sender writes the wire payload
        )
    }

    /**
     * queuedAtMs is part of equals and hashCode, so two keys with the same data and contact but
     * queued at different times are not equal.
     */
    private data class PendingUnverifiedRelayKey(
        val encodedData: String,
        val connectionContactId: String?,
        val queuedAtMs: Long = System.currentTimeMillis()
    )
}
