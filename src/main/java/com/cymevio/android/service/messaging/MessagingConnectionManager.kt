package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.auditor.ResponderInboundGauge
import com.cymevio.android.service.call.GlareHandler
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import dagger.Lazy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import org.webrtc.DataChannel

@Singleton
class MessagingConnectionManager
    @Inject
    constructor(
        private val peerJSClient: PeerJSClient,
        private val peerIdGenerator: PeerIdGenerator,
        private val peerPresenceManager: PeerPresenceManager,
        private val peerDiscoveryService: PeerDiscoveryService,
        private val contactRepository: ContactRepository,
        private val signalingDecryptor: SignalingDecryptor,
        private val signalingEncryptor: SignalingEncryptor,
        private val signalingRouter: SignalingRouter,
        private val factoryProvider: PeerConnectionFactoryProvider,
        private val glareHandler: GlareHandler,
        private val relayKeyExchangeService: Lazy<RelayKeyExchangeService>,
        private val responderInboundGauge: ResponderInboundGauge,
    ) : HandshakeChannelSender,
        PeerDataChannelStateProvider {
        @Volatile
        private var cleanupJob: Job? = null

        @Volatile
        private var signalingMessageCollectorJob: Job? = null

        @Volatile
        private var signalingStateCollectorJob: Job? = null

        // Coroutine scope for long-lived loops managed by this singleton; replaced by stop().
        @Volatile
        private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        private val connections = ConcurrentHashMap<String, DataChannelClient>()
        private val iceCandidateJobs = ConcurrentHashMap<String, Job>()
        private val messageCollectionJobs = ConcurrentHashMap<String, Job>()
        private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()
        private val connectionIds = ConcurrentHashMap<String, String>()
        private val remoteSdpMids = ConcurrentHashMap<String, String>()
        private val pendingOutgoingOffers = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()

        private val bufferedCandidates =
            ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedCandidate>>()
        private val connectionMutexes = ConcurrentHashMap<String, Mutex>()
        private val connectionCreatedAt = ConcurrentHashMap<String, Long>()
        private val reconnectAttempts = ConcurrentHashMap<String, Int>()
        private val reconnectJobs = ConcurrentHashMap<String, Job>()
        private val watchdogJobs = ConcurrentHashMap<String, Job>()
        private val connectionStateJobs = ConcurrentHashMap<String, Job>()

        /** Returns the data channel state for [contactId]. */
        override fun stateForContact(contactId: String?): AuditorDataChannelState {
            // A null or blank id yields UNKNOWN, while NO_CLIENT means a usable id with no entry
            // in connections.
            val id = contactId?.takeIf { it.isNotBlank() } ?: return AuditorDataChannelState.UNKNOWN
            val client = connections[id] ?: return AuditorDataChannelState.NO_CLIENT
            return client.dataChannelStateOrNull().let { ws ->
                when (ws) {
                    // A client whose channel state is unavailable reports UNKNOWN rather than
                    // NO_CLIENT.
                    null -> AuditorDataChannelState.UNKNOWN
                    DataChannel.State.CONNECTING -> AuditorDataChannelState.CONNECTING
                    DataChannel.State.OPEN -> AuditorDataChannelState.OPEN
                    DataChannel.State.CLOSING -> AuditorDataChannelState.CLOSING
                    DataChannel.State.CLOSED -> AuditorDataChannelState.CLOSED
                }
            }
        }

        // Holds up to 16 undelivered events; the oldest is dropped when the buffer is full.
        private val _connectionReady = MutableSharedFlow<String>(
            replay = 0,
            extraBufferCapacity = 16,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
        // With replay at 0, readiness events emitted before a collector subscribes are never
        // redelivered.
        val connectionReady: SharedFlow<String> = _connectionReady.asSharedFlow()

        /**
         * Flow of incoming messages from all connected peers.
         */
        private val _incomingMessages = MutableSharedFlow<IncomingMessage>(
            replay = 0,
            extraBufferCapacity = 2048,
            onBufferOverflow = BufferOverflow.SUSPEND,
        )
        // With replay at 0 and no collector, emitted messages are discarded. Once 2048 messages
        // are buffered for a slow collector, emit suspends the sender instead of dropping.
        val incomingMessages: SharedFlow<IncomingMessage> = _incomingMessages.asSharedFlow()

        // Pairs start() and stop(). A second start() without a stop() in between returns
        // immediately, and likewise for stop().
        private val isStarted = AtomicBoolean(false)

        fun start() {
            if (!isStarted.compareAndSet(false, true)) return
            // Snapshot @Volatile scope under the lock; stop() replaces it atomically on the other
            // side of the same lock. launch() parents come from the local `scope` while reading and
            // publishing to the @Volatile field cannot interleave with stop()'s swap.
            synchronized(this) {
                // Both collectors get the same scope instance, even if stop() later replaces the
                // field.
                val s = scope
                startSignalingMessageCollector(s)
                startSignalingStateCollector(s)
            }
        }

        fun stop() {
            if (!isStarted.compareAndSet(true, false)) return
            // Snapshot the previous cleanup Job before swapping `scope`.
            val previousCleanupJob = cleanupJob
            // The snapshot is taken before the maps are cleared below, so these clients can still
            // be closed after connections is emptied.
            val connectionsToClose: List<DataChannelClient> = connections.values.toList()
            // Cancel and swap the scope under the lock so a concurrent stop() cannot capture the
            // new scope and cancel it immediately. Close runs on the new scope.
            synchronized(this) {
                signalingMessageCollectorJob?.cancel()
                signalingMessageCollectorJob = null
                signalingStateCollectorJob?.cancel()
                signalingStateCollectorJob = null
                // Each job is cancelled before its map is cleared, so no job is left running
                // without a reference to it.
                iceCandidateJobs.values.forEach { it.cancel() }
                iceCandidateJobs.clear()
                messageCollectionJobs.values.forEach { it.cancel() }
                messageCollectionJobs.clear()
                relayKeyFlushJobs.values.forEach { it.cancel() }
                relayKeyFlushJobs.clear()
                reconnectJobs.values.forEach { it.cancel() }
                reconnectJobs.clear()
                watchdogJobs.values.forEach { it.cancel() }
                watchdogJobs.clear()
                connectionStateJobs.values.forEach { it.cancel() }
                connectionStateJobs.clear()
                reconnectAttempts.clear()
                // From here on, stateForContact reports NO_CLIENT for every contact, even while
                // the snapshot is still being closed.
                connections.clear()
                connectionIds.clear()
                connectionMutexes.clear()
                remoteSdpMids.clear()
                pendingOutgoingOffers.clear()
                bufferedOffers.clear()
                bufferedCandidates.clear()
                // The replacement scope is installed before the old one is cancelled. This lets
                // the close job launched below run on a live scope and survive the cancel.
                val oldScope = scope
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                oldScope.cancel()
            }
            // With no clients to close, no cleanup job is launched and cleanupJob keeps its
            // earlier value.
            if (connectionsToClose.isNotEmpty()) {
                // scope is read outside the lock. A start() that slips in here launches its
                // collectors on this same new scope.
                cleanupJob = scope.launch {
                    connectionsToClose.forEach { it.close() }
                }
            }
        }

        // All durations below are in milliseconds.
        companion object {
            private const val TAG = "MessagingConnectionManager"
            private const val INITIAL_RECONNECT_DELAY_MS = 1000L
            private const val MAX_RECONNECT_DELAY_MS = 15000L
            private const val MAX_MESSAGING_RECONNECT_ATTEMPTS = 3
            private const val DATA_CHANNEL_WATCHDOG_MS = 30_000L
        }
}
