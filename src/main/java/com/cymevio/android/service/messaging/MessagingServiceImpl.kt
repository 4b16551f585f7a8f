package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageStatusUpdate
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
import com.cymevio.android.service.notification.MessageNotificationService
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

/**
 * Messaging service implementation: sends messages to mutually verified
 * contacts and exposes incoming messages and status updates as shared flows.
 */
@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val messagingProtocol: MessagingProtocol,
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val userRepository: UserRepository,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val storeForwardService: StoreForwardService,
    private val relayTransport: RelayTransport,
    private val peerDiscoveryRepository: PeerDiscoveryRepository,
    private val encryptionService: EncryptionService,
    private val messageNotificationService: MessageNotificationService,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val codeRotationProvider: CodeRotationProvider,
    private val messageExpirationService: MessageExpirationService,
    private val verificationEventBus: VerificationEventBus,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    private val fileTransferService: FileTransferService,
    private val fileTransferProtocol: FileTransferProtocol,
    private val contentUtility: ContentUtility,
    private val activeTransferTracker: TransferProgressProvider,
    private val fileTransferResumeManager: FileTransferResumeManager,
    private val callManager: CallManager,
    private val bilateralHandshakeService: BilateralHandshakeService,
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
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val messageStatusUpdates: SharedFlow<MessageStatusUpdate> = _messageStatusUpdates.asSharedFlow()

    companion object {
        private const val TAG = "MessagingService"

        // 120_000 ms is two minutes.
        private const val PENDING_UNVERIFIED_TTL_MS = 120_000L

        private const val PENDING_UNVERIFIED_CAP = 64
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
        val prefs = userPreferencesRepository.getUserPreferences().first()

        // Compute effective expiration: contact override or global preference
        val (effectiveMode, effectiveDuration) = ExpirationMode.resolveForContact(
            contactMode = contact?.expirationMode,
            contactDuration = contact?.expirationDurationSeconds,
            globalMode = prefs.messageExpirationMode,
            globalDuration = prefs.messageExpirationDuration
        )

        // The message is stored with the resolved expiration before delivery is attempted, and the
        // stored instance is what gets handed to delivery.
        val message = messageRepository.sendMessage(
            contactId = contactId,
            content = content,
            expirationMode = effectiveMode,
            expirationDuration = effectiveDuration
        )

        return deliverMessage(message, contactId, content)
    }
}
