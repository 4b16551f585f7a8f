package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.auditor.ResponderInboundGauge
import com.cymevio.android.service.call.GlareHandler
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.DataChannelMessage
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import com.cymevio.android.service.webrtc.RTCConnectionState
import dagger.Lazy
import java.util.concurrent.CancellationException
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
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Manages P2P messaging connections to contacts using WebRTC DataChannels.
 *
 * Handles:
 * - Connection cleanup, watchdogs and reconnect scheduling
 * - Text message, file segment and control message sending
 */
@Singleton
class MessagingConnectionManager
    @Inject
    constructor(
        internal val peerJSClient: PeerJSClient,
        internal val peerIdGenerator: PeerIdGenerator,
        private val peerPresenceManager: PeerPresenceManager,
        private val peerDiscoveryService: PeerDiscoveryService,
        internal val contactRepository: ContactRepository,
        private val signalingDecryptor: SignalingDecryptor,
        internal val signalingEncryptor: SignalingEncryptor,
        private val signalingRouter: SignalingRouter,
        private val factoryProvider: PeerConnectionFactoryProvider,
        private val glareHandler: GlareHandler,
        internal val relayKeyExchangeService: Lazy<RelayKeyExchangeService>,
        internal val responderInboundGauge: ResponderInboundGauge,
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

        internal val connections = ConcurrentHashMap<String, DataChannelClient>()
        internal val iceCandidateJobs = ConcurrentHashMap<String, Job>()
        private val messageCollectionJobs = ConcurrentHashMap<String, Job>()
        private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()
        internal val connectionIds = ConcurrentHashMap<String, String>()
        private val remoteSdpMids = ConcurrentHashMap<String, String>()
        internal val pendingOutgoingOffers = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
        private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()

        private val bufferedCandidates =
            ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedCandidate>>()
        private val connectionMutexes = ConcurrentHashMap<String, Mutex>()
        private val connectionCreatedAt = ConcurrentHashMap<String, Long>()
        internal val reconnectAttempts = ConcurrentHashMap<String, Int>()
        internal val reconnectJobs = ConcurrentHashMap<String, Job>()
        internal val watchdogJobs = ConcurrentHashMap<String, Job>()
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
        internal val _connectionReady = MutableSharedFlow<String>(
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
        internal val _incomingMessages = MutableSharedFlow<IncomingMessage>(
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
                    closeClients(connectionsToClose)
                }
            }
        }

    /**
     * Drops every active and buffered DataChannel so the next ensureConnection
     * rebuilds it. Does nothing when the manager has not been started.
     */
    suspend fun resetForOwnRotation() {
        if (!isStarted.get()) return
        // The maps are snapshotted and cleared under one lock, but the clients are closed after it
        // is released, because a synchronized block cannot contain suspension points.
        val clientsToClose = synchronized(this) {
            val toClose = connections.values.toList()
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
            // Attempt counts restart from zero for the rebuilt connections.
            reconnectAttempts.clear()

            connections.clear()
            connectionIds.clear()
            connectionMutexes.clear()
            remoteSdpMids.clear()
            pendingOutgoingOffers.clear()
            bufferedOffers.clear()
            bufferedCandidates.clear()

            toClose
        }
        clientsToClose.forEach { client ->
            try {
                client.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Closing failures are ignored so the remaining clients still get closed.
            }
        }
    }

    override suspend fun ensureConnection(contactId: String): Boolean {
        // One mutex per contact serializes concurrent ensureConnection calls for the same contact,
        // while different contacts can proceed in parallel.
        val mutex = connectionMutexes.computeIfAbsent(contactId) { Mutex()
        }
        return mutex.withLock {
            ensureConnectionInternal(contactId)
        }
    }

    /**
     * Ensures a data channel connection to the contact exists or is being set up.
     * Returns false when the peer can't be found or the offer can't be sent.
     */
    private suspend fun ensureConnectionInternal(contactId: String): Boolean {
        val existingClient = connections[contactId]
        if (existingClient != null) {
            val hasRemote = existingClient.isReady() || existingClient.isConnected()
            if (hasRemote) {
                return true
            }
        }

        // An offer is already outstanding, so this call counts as success.
        if (pendingOutgoingOffers.contains(contactId)) {
            return true
        }
        val contact = contactRepository.getContact(contactId)
        if (contact == null) {
            // Only the first 8 characters of ids go to the log.
            Log.e(TAG, "Contact not found: ${contactId.take(8)}...")
            return false
        }
        val userHash = contact.nameHash
        if (userHash == null) {
            Log.e(TAG, "Contact has no nameHash: ${contactId.take(8)}...")
            return false
        }
        // Removed rather than read, so a buffered offer is answered once. Answering it replaces
        // sending our own offer.
        val bufferedOffer = bufferedOffers.remove(userHash)
        if (bufferedOffer != null) {
            return processBufferedOffer(contactId, userHash, bufferedOffer)
        }
        val onlinePeer = peerPresenceManager.getOnlinePeer(userHash)
        var remotePeerId = onlinePeer?.peerId
        if (remotePeerId == null && contact.instanceName != null) {
            remotePeerId = peerPresenceManager.getOnlinePeerByInstanceName(contact.instanceName!!)?.peerId
        }
        if (remotePeerId != null) {
            // A presence entry counts only if its user hash is also in discovery. Otherwise it is
            // treated as stale, and discovery is used instead.
            val presenceUserHash = peerIdGenerator.extractUserHash(remotePeerId)?.uppercase()
            val discoveredInternal = presenceUserHash?.let { peerDiscoveryService.getDiscoveredPeerInternal(it) }
            if (discoveredInternal == null) {
                Log.w(TAG, "Presence peerId ${presenceUserHash?.take(8)}... not in discovery — discarding stale entry")
                remotePeerId = null
            }
        }
        if (remotePeerId == null) {
            var discoveredPeer = peerDiscoveryService.getDiscoveredPeerInternal(userHash)
            if (discoveredPeer == null && contact.instanceName != null) {
                discoveredPeer = peerDiscoveryService.getDiscoveredPeerByInstanceName(contact.instanceName!!)
            }
            if (discoveredPeer == null) {
                // One forced discovery pass, then the same two lookups are retried once.
                peerDiscoveryService.discoverNow()
                discoveredPeer = peerDiscoveryService.getDiscoveredPeerInternal(userHash)
                if (discoveredPeer == null && contact.instanceName != null) {
                    discoveredPeer = peerDiscoveryService.getDiscoveredPeerByInstanceName(contact.instanceName!!)
                }
            }
            if (discoveredPeer == null) {
                return false
            }
            remotePeerId = discoveredPeer.peerId
        }
        // Checked only after a peer is found, so a negotiation still in NEW or CONNECTING, or one
        // that connected while the peer was looked up, is kept rather than replaced. If no peer is
        // found, the call returns false even while that negotiation is pending.
        if (existingClient != null) {
            val state = existingClient.connectionState.value
            if (state == RTCConnectionState.NEW || state == RTCConnectionState.CONNECTING ||
                existingClient.isReady() || existingClient.isConnected()) {
                return true
            }
        }
        existingClient?.let { old ->
            connectionStateJobs.remove(contactId)?.cancel()
            watchdogJobs.remove(contactId)?.cancel()
            connections.remove(contactId, old)
            closeQuietly(old)
        }
        // Stale-connection cleanup.
        cleanupStaleConnectionByInstanceName(contactId, contact.instanceName)

        // Create new connection
        val client = DataChannelClient(
            contactId = contactId,
            factoryProvider = factoryProvider
        )
        // Registered before initialize(), so every failure path below relies on
        // cleanupFailedConnection to remove it again.
        connections[contactId] = client
        connectionCreatedAt[contactId] = System.currentTimeMillis()
        return try {
            client.initialize()

            // At most 20 characters of the peer id are kept. A 32-character id gives "messaging-"
            // plus its first 20.
            val connectionId = "messaging-${remotePeerId.take(20)}"
            connectionIds[contactId] = connectionId

            // Start forwarding ICE candidates
            startIceCandidateForwarding(contactId, remotePeerId, client)

            // Start collecting incoming messages
            collectIncomingMessages(contactId, client)

            startRelayKeyFlushListener(contactId, remotePeerId, client)

            // Start data channel watchdog
            // Start connection state observer
            startDataChannelWatchdog(contactId, client)

            startConnectionStateObserver(contactId, client)

            // Wait for signaling to be connected before sending offer. Bounded,
            // with a longer window while signaling is connecting or reconnecting.
            val currentSignalingState = peerJSClient.connectionState.value
            // 15 s while signaling is connecting or reconnecting, 5 s in any other state.
            val signalingTimeout = if (currentSignalingState == ConnectionState.RECONNECTING ||
                currentSignalingState == ConnectionState.CONNECTING) 15_000L else 5_000L

            // Returns at once if already CONNECTED. It is null only when the timeout elapses
            // first.
            val signalingReady = withTimeoutOrNull(signalingTimeout) {
                ensureConnectionSignalingReady()
            }
            if (signalingReady == null) {
                Log.e(
                    TAG,
                    "Signaling not connected after ${signalingTimeout}ms timeout (was $currentSignalingState) - cannot send offer to: ${contactId.take(8)}..."
                )
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }

            // Create and send offer — SDP is encrypted before signaling
            val offer = client.createOffer()
            // The recipient's X25519 key is derived from its peer id. Without it, the offer is not
            // sent at all.
            val recipientX25519Key = peerIdGenerator.extractPublicKey(remotePeerId)

            if (recipientX25519Key == null) {
                Log.e(TAG, "Connection aborted: peer encryption key unavailable")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }

            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientX25519Key)
            // There is no plaintext fallback. A failed encryption tears the connection down.
            if (encrypted == null) {
                Log.e(TAG, "Offer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }

            // Marked pending before the send so that a concurrent call returns true early instead
            // of sending a second offer.
            pendingOutgoingOffers.add(contactId)
            peerJSClient.sendOffer(remotePeerId, encrypted.encryptedData, connectionId, "data", encrypted.encryptedKey)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish connection with contact: ${contactId.take(8)}...", e)
            cleanupFailedConnection(contactId)
            closeQuietly(client)
            false
        }
    }

    /**
     * Clean up a connection whose DataChannel never became usable.
     *
     * Removes all map entries and cancels the per-contact jobs. The
     * [DataChannelClient] itself is not closed here.
     */
    internal fun cleanupFailedConnection(contactId: String) {
        // Every per-contact map is cleared here, but reconnectAttempts and reconnectJobs are kept,
        // so the reconnect limit still applies across cleanups.
        pendingOutgoingOffers.remove(contactId)
        connections.remove(contactId)
        connectionIds.remove(contactId)
        connectionCreatedAt.remove(contactId)
        iceCandidateJobs.remove(contactId)?.cancel()
        messageCollectionJobs.remove(contactId)?.cancel()
        relayKeyFlushJobs.remove(contactId)?.cancel()
        watchdogJobs.remove(contactId)?.cancel()
        connectionStateJobs.remove(contactId)?.cancel()
    }

    private suspend fun closeQuietly(client: DataChannelClient) {
        try {
            client.close()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Sets a 30-second watchdog that cleans up the connection if the DataChannel
     * hasn't become READY.
     */
    private fun startDataChannelWatchdog(contactId: String, client: DataChannelClient) {
        watchdogJobs.remove(contactId)?.cancel()
        watchdogJobs[contactId] = scope.launch {
            // Stops the watchdog early once the channel is ready
            val openJob = launch {
                // Removing the entry before cancelling stops a later cleanup from cancelling it
                // again. Because openJob is a child of the watchdog coroutine, this cancel also
                // ends the pending delay, so a ready channel is never cleaned up.
                awaitOpenAndCancelWatchdog(client, contactId)
            }
            delay(DATA_CHANNEL_WATCHDOG_MS)
            openJob.cancel()
            if (!isActive) return@launch
            // A newer client may have replaced this one for the same contact. Only the client this
            // watchdog was started for is cleaned up, so a fresh connection is not torn down.
            if (connections[contactId] !== client) return@launch
            Log.w(TAG, "Data channel watchdog fired for ${contactId.take(8)}... — cleaning up stuck connection")
            // This cancels the watchdog's own Job, which is held in watchdogJobs. The close and
            // reconnect calls below do not suspend, so they still run.
            cleanupFailedConnection(contactId)
            // cleanupFailedConnection only drops references, so the client has to be closed here.
            try { client.close() } catch (_: Exception) {}
            scheduleMessagingReconnect(contactId)
        }
    }

    /** Collects connection state and triggers cleanup on CLOSED. */
    private fun startConnectionStateObserver(contactId: String, client: DataChannelClient) {
        connectionStateJobs.remove(contactId)?.cancel()
        connectionStateJobs[contactId] = scope.launch {
            // CONNECTED resets the backoff; FAILED and DISCONNECTED schedule a reconnect.
            launch { observeConnectionState(client, contactId) }
            client.connectionState.collect { state ->
                if (state == RTCConnectionState.CLOSED && connections[contactId] === client) {
                    cleanupFailedConnection(contactId)
                    scheduleMessagingReconnect(contactId)
                }
            }
        }
    }

    /**
     * Schedules a reconnect attempt for messaging after a disconnect or failure.
     */
    internal fun scheduleMessagingReconnect(contactId: String) {
        // The limit is checked before launching, and the counter is bumped inside the job. With a
        // maximum of 3, the fourth request for a contact is dropped with a warning.
        val attempts = reconnectAttempts.getOrDefault(contactId, 0)
        if (attempts >= MAX_MESSAGING_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "Max messaging reconnect attempts ($MAX_MESSAGING_RECONNECT_ATTEMPTS) reached for ${contactId.take(8)}...")
            return
        }
        // Cancelling the previous job means only the most recent reconnect request for a contact
        // runs.
        reconnectJobs.remove(contactId)?.cancel()
        reconnectJobs[contactId] = scope.launch {
            runScheduledReconnect(this, attempts, contactId)
        }
    }

    /**
     * Sends a text message to the currently connected peer via DataChannel.
     */
    @Throws(MessagingException::class, JSONException::class)
    override fun sendMessage(contactId: String, message: String) {
        val client = connections[contactId]
        if (client == null) {
            throw MessagingException(
                "No connection for contact: ${contactId.take(8)}.... Call ensureConnection() first."
            )
        }

        if (!client.isReady()) {
            throw MessagingException(
                "Connection not ready for contact: ${contactId.take(8)}... (state: ${client.connectionState.value})"
            )
        }

        // With no local peer id the envelope carries an empty id instead of failing.
        // sendControlMessage skips the send in that case.
        val localPeerId = peerJSClient.currentPeerId ?: ""
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", "textMessage")
                        put("from", localPeerId)
                        put("messageData", message)
                    }
                )
            }.toString()

        try {
            client.sendMessage(wrapped)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw MessagingException(
                "Send failed for contact: ${contactId.take(8)}... (connection closed concurrently?)",
                e
            )
        }
    }

    /**
     * Sends pre-encoded chunked file segment data via DataChannel for a given
     * contact. Uses the same envelope as sendMessage() but with type
     * "fileSegment" instead of "textMessage".
     */
    fun sendFileSegment(contactId: String, segmentData: String) {
        val client =
            connections[contactId]
                ?: throw MessagingException(
                    "No connection for contact: ${contactId.take(8)}.... Call ensureConnection() first."
                )

        if (!client.isReady()) {
            throw MessagingException(
                "Connection not ready for contact: ${contactId.take(8)}... (state: ${client.connectionState.value})"
            )
        }

        val localPeerId = peerJSClient.currentPeerId ?: ""
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", "fileSegment")
                        put("from", localPeerId)
                        put("messageData", segmentData)
                    }
                )
            }.toString()

        try {
            client.sendMessage(wrapped)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw MessagingException(
                "File segment send failed for contact: ${contactId.take(8)}...",
                e
            )
        }
    }

    /**
     * Sends a control message via DataChannel.
     * Silently ignored if channel is not open — control messages are best-effort.
     */
    @Throws(JSONException::class)
    fun sendControlMessage(contactId: String, type: String, payload: String) {
        // Control messages never throw for a missing or unready channel. They return silently
        // instead.
        val client = connections[contactId] ?: return
        if (!client.isReady()) return

        val localPeerId = peerJSClient.currentPeerId ?: return
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", type)
                        put("from", localPeerId)
                        put("messageData", payload)
                    }
                )
            }.toString()

        // Any send failure is swallowed, including cancellation, in keeping with best-effort
        // delivery.
        try {
            client.sendMessage(wrapped)
        } catch (_: Exception) {
        }
    }

    /**
     * Suspends until the DataChannel's send buffer drains below the low threshold.
     * Returns false if no ready connection exists.
     */
    suspend fun awaitBufferDrain(contactId: String): Boolean {
        val client = connections[contactId] ?: return false
        if (!client.isReady()) return false
        // Unlike isBufferFull, this requires the channel to be ready before it waits.
        return client.awaitBufferBelow()
    }

    /**
     * Returns true if the DataChannel's send buffer is at or above the high watermark.
     */
    fun isBufferFull(contactId: String): Boolean {
        val client = connections[contactId] ?: return false
        // 262_144 bytes is 256 KiB. A contact with no connection is reported as not full.
        return client.bufferedAmount() >= BUFFER_HIGH_WATERMARK_BYTES
    }

    override fun hasConnection(contactId: String): Boolean {
        val client = connections[contactId]
        return client != null && client.isReady()
    }

    /**
     * Tear down a stale messaging connection that hasn't achieved DataChannel
     * readiness within [maxAgeMs].
     *
     * Only targets connections that exist but have NOT reached DataChannel
     * readiness. Ready connections are left untouched.
     *
     * @return true if a stale connection was found and torn down, false otherwise
     */
    suspend fun teardownStaleConnection(
        contactId: String,
        maxAgeMs: Long = 30_000L
    ): Boolean {
        val client = connections[contactId] ?: return false

        // Never tear down a ready (working) connection
        if (client.isReady()) return false

        // Check creation timestamp — if created recently, may still be in-flight
        val createdAt = connectionCreatedAt[contactId] ?: return false
        val ageMs = System.currentTimeMillis() - createdAt
        // With the default 30_000 ms, a client created 20_000 ms ago is left alone, while one
        // created 31_000 ms ago is torn down.
        if (ageMs < maxAgeMs) return false

        Log.w(TAG, "Tearing down stale connection for ${contactId.take(8)}... (age=${ageMs}ms, no DataChannel)")

        try { client.close() } catch (_: Exception) {}
        cleanupFailedConnection(contactId)

        pendingOutgoingOffers.remove(contactId)

        return true
    }

    /**
     * Migrate a messaging connection to a new remotePeerId.
     *
     * Remaps the connection id of an existing connection to the new peer ID and
     * restarts the ICE candidate forwarder and relay key flush listener to target it.
     */
    fun remapConnection(contactId: String, newRemotePeerId: String) {
        val client = connections[contactId] ?: return
        // Only the first 20 characters of the peer id are used. A 36-character id yields
        // "messaging-" plus its first 20 characters.
        val newConnectionId = "messaging-${newRemotePeerId.take(20)}"

        connectionIds[contactId] = newConnectionId

        // Restart ICE candidate forwarder targeting the new peer ID
        startIceCandidateForwarding(contactId, newRemotePeerId, client)
        startRelayKeyFlushListener(contactId, newRemotePeerId, client)
    }

    /**
     * Returns the current connection state — delegated from the DataChannelClient.
     */
    fun getConnectionState(contactId: String): RTCConnectionState {
        // A contact with no connection is reported as CLOSED, the same as a closed channel.
        return connections[contactId]?.connectionState?.value ?: RTCConnectionState.CLOSED
    }

    /**
     * Cancel all jobs for the contact, close its client and drop its connection state.
     */
    suspend fun closeConnection(contactId: String) {
        // Cancel this contact's jobs
        iceCandidateJobs[contactId]?.cancel()
        iceCandidateJobs.remove(contactId)

        messageCollectionJobs[contactId]?.cancel()
        messageCollectionJobs.remove(contactId)

        relayKeyFlushJobs[contactId]?.cancel()
        relayKeyFlushJobs.remove(contactId)

        watchdogJobs.remove(contactId)?.cancel()
        // Cancel the connection-state watcher
        connectionStateJobs.remove(contactId)?.cancel()

        // Cancel any pending reconnect
        reconnectJobs.remove(contactId)?.cancel()
        // Dropping the count means the next connection for this contact starts its reconnect
        // attempts afresh.
        reconnectAttempts.remove(contactId)

        // Close the client first, then remove it from the map.
        val client = connections[contactId]
        client?.close()
        // Only remove if it's still the same client
        if (client != null) {
            // The two-argument remove drops the entry only while it still maps to this closed
            // client, so a replacement stored by another caller after the read above stays in
            // place.
            connections.remove(contactId, client)
        }
        connectionIds.remove(contactId)
        remoteSdpMids.remove(contactId)
        // After closing, this contact is no longer waiting for an answer to an outgoing offer.
        pendingOutgoingOffers.remove(contactId)
    }

    /**
     * Check for and cleanup stale connections that match the given instanceName.
     * Connections of other contacts with the same instanceName are closed and removed.
     */
    private suspend fun cleanupStaleConnectionByInstanceName(newContactId: String, instanceName: String?) {
        // Without a name there is nothing to match, so no connection of another contact is closed.
        if (instanceName.isNullOrEmpty()) return

        // Find all active connections that aren't this contact
        val staleKeys = connections.entries
            .filter { (id, _) ->
                if (id == newContactId) return@filter false
                // Check if this contact has the same instanceName
                val contact = contactRepository.getContact(id)
                // A contact missing from the repository yields null, which never equals the
                // non-empty name, so its connection is kept.
                contact?.instanceName == instanceName
            }

        // staleKeys is a list copied by filter, so closing and removing entries inside the loop
        // does not disturb this iteration.
        for ((staleId, staleClient) in staleKeys) {
            // Cancel jobs for the stale connection
            iceCandidateJobs[staleId]?.cancel()
            iceCandidateJobs.remove(staleId)
            messageCollectionJobs[staleId]?.cancel()
            messageCollectionJobs.remove(staleId)
            relayKeyFlushJobs[staleId]?.cancel()
            relayKeyFlushJobs.remove(staleId)
            watchdogJobs.remove(staleId)?.cancel()
            connectionStateJobs.remove(staleId)?.cancel()
            staleClient.close()
            connections.remove(staleId)
            connectionIds.remove(staleId)
            remoteSdpMids.remove(staleId)
            pendingOutgoingOffers.remove(staleId)
            connectionCreatedAt.remove(staleId)
        }
    }

    /**
     * Completes a buffered incoming offer: tears down any old connection for the contact, creates a new
     * data channel client, applies the buffered ICE candidates and sends the encrypted answer back.
     */
    private suspend fun processBufferedOffer(contactId: String, userHash: String, buffered: BufferedOffer): Boolean {
        val srcPeerId = buffered.srcPeerId
        val decryptedSdp = buffered.decryptedSdp
        val bufferedConnectionId = buffered.connectionId

        // Store SDP mid for ICE candidate matching
        extractSdpMid(decryptedSdp)?.let { mid ->
            remoteSdpMids[contactId] = mid
        }

        // Clean up stale connections with same instance name
        val instanceName = peerIdGenerator.extractInstanceName(srcPeerId)
        cleanupStaleConnectionByInstanceName(contactId, instanceName)

        // Clean up old connection if exists
        connections[contactId]?.let { old ->
            iceCandidateJobs[contactId]?.cancel()
            messageCollectionJobs[contactId]?.cancel()
            relayKeyFlushJobs[contactId]?.cancel()
            // The old client's jobs are cancelled before it is closed, so no forwarding or
            // collecting runs against a closed client.
            old.close()
        }

        // Create new connection and set up listeners
        val client = DataChannelClient(contactId, factoryProvider)
        // The client is registered before initialize, so every later failure path can find and
        // clean up this contact's entry.
        connections[contactId] = client

        // Any failure cleans up and returns false. CancellationException skips cleanup and
        // propagates to the caller.
        return try {
            client.initialize()

            if (bufferedConnectionId != null) {
                connectionIds[contactId] = bufferedConnectionId
            }
            startIceCandidateForwarding(contactId, srcPeerId, client)

            // Start collector BEFORE createAnswer
            collectIncomingMessages(contactId, client)

            startRelayKeyFlushListener(contactId, srcPeerId, client)

            // Create answer with decrypted SDP
            val sessionDescription = SessionDescription(SessionDescription.Type.OFFER, decryptedSdp)
            val answer = client.createAnswer(sessionDescription)

            // Add any buffered ICE candidates
            val candidates = bufferedCandidates.remove(userHash)
            // Buffered candidates are keyed by userHash, not contactId. The remove ensures each
            // batch is applied once, and only after createAnswer has received the offer.
            if (!candidates.isNullOrEmpty()) {
                // Each candidate has its own catch, so a malformed entry is logged and skipped
                // while the rest are still added. Cancellation is rethrown.
                candidates.forEach { cand ->
                    try {
                        // Either "sdp|mid|index" or the plain candidate with payload metadata
                        val parts = cand.decryptedCandidate.split("|")
                        val candidateStr: String
                        val resolvedSdpMid: String
                        val resolvedSdpMLineIndex: Int
                        // Three fields whose last one parses as an integer are taken as
                        // "sdp|mid|index", e.g. "cand|0|1" gives mid "0" and index 1. Any other
                        // shape, including candidate text that itself contains "|", is used whole.
                        if (parts.size == 3 && parts[2].toIntOrNull() != null) {
                            candidateStr = parts[0]
                            resolvedSdpMid = parts[1]
                            resolvedSdpMLineIndex = parts[2].toInt()
                        } else {
                            candidateStr = cand.decryptedCandidate
                            // The mid comes from the payload first, then from the mid stored from
                            // this offer's SDP, and finally "0". The index falls back to 0.
                            resolvedSdpMid = cand.payloadSdpMid ?: remoteSdpMids[contactId] ?: "0"
                            resolvedSdpMLineIndex = cand.payloadSdpMLineIndex ?: 0
                        }
                        val iceCandidate = IceCandidate(resolvedSdpMid, resolvedSdpMLineIndex, candidateStr)
                        client.addIceCandidate(iceCandidate)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        // Only the first 8 characters of the contact id are logged.
                        android.util.Log.e("MessagingConnectionManager", "Failed to add buffered ICE candidate for contact: ${contactId.take(8)}...", e)
                    }
                }
            }

            // Wait up to 5 seconds for the signaling connection before sending the answer
            val signalingReady = kotlinx.coroutines.withTimeoutOrNull(SIGNALING_READY_TIMEOUT_MS) {
                processBufferedOfferSignalingReady()
            }

            // A null result means the 5000 ms timeout expired before signaling was ready.
            if (signalingReady == null) {
                android.util.Log.e("MessagingConnectionManager", "Signaling not connected after 5s - cannot send answer to: ${contactId.take(8)}...")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }

            // Encrypt the answer SDP for the remote peer
            val remotePublicKeyBase64 = peerIdGenerator.extractPublicKey(srcPeerId)
            if (remotePublicKeyBase64 == null) {
                android.util.Log.e("MessagingConnectionManager", "Connection aborted: peer encryption key unavailable")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }
            val encrypted = signalingEncryptor.encryptSdp(answer.description, remotePublicKeyBase64)
            if (encrypted == null) {
                // Fail-secure on encryption failure — do NOT fall back to plaintext.
                android.util.Log.e("MessagingConnectionManager", "Answer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return false
            }
            val answerSdp = encrypted.encryptedData
            val kemMessage = encrypted.encryptedKey
            // Use the stored connection.id from the offer; fall back to a synthetic id when none was stored.
            val connectionId = connectionIds[contactId] ?: "messaging-${srcPeerId.take(8)}"
            peerJSClient.sendAnswer(srcPeerId, answerSdp, connectionId, "data", kemMessage)
            // True means only that the answer was handed to signaling, not that the data channel
            // is open.
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            android.util.Log.e("MessagingConnectionManager", "Failed to process buffered offer for contact: ${contactId.take(8)}...", e)
            cleanupFailedConnection(contactId)
            closeQuietly(client)
            false
        }
    }

    private suspend fun findContactByPeerId(peerId: String): Contact? {
        // Extract the user's name hash token from the PeerJS ID
        val rawToken = peerIdGenerator.extractUserHash(peerId) ?: return null

        // Normalize to uppercase for the DB query.
        val nameHashToken = rawToken.uppercase()

        // Primary lookup: by stable nameHash.
        contactRepository.getContactByNameHash(nameHashToken)?.let { return it }

        // Fallback lookup: by instanceName.
        val rawInstanceName = peerIdGenerator.extractInstanceName(peerId) ?: return null
        // Reached only when the name hash finds no contact; a peer id without an instance name
        // yields null, as does one that does not carry the contact's stored public key.
        val contact = contactRepository.getContactByInstanceName(rawInstanceName)
            ?.takeIf { it.publicKey == peerIdGenerator.extractPublicKey(peerId) } ?: return null

        if (BuildConfig.DEBUG) {
            // Only the first 8 characters of each identifier are logged.
            Log.i("MessagingConnectionManager", "Contact id=${contact.id.take(8)}... matched by instanceName fallback " +
                "(peer userHash=${nameHashToken.take(8)}..., stored nameHash=${contact.nameHash?.take(8)}...)")
        }
        return contact
    }

    private fun startSignalingMessageCollector(capturedScope: CoroutineScope) {
        signalingMessageCollectorJob = capturedScope.launch {
            // Messages are handled one at a time, so a slow handler, or an emit waiting on
            // collectors, holds back later messages. OFFER, ANSWER, CANDIDATE, LEAVE and RELAY are
            // routed to their handlers.
            signalingRouter.dataMessages.collect(SignalingMessageCollector(this@MessagingConnectionManager))
        }
    }

    private fun startSignalingStateCollector(capturedScope: CoroutineScope) {
        signalingStateCollectorJob = capturedScope.launch {
            peerJSClient.connectionState.collect(SignalingStateCollector(this@MessagingConnectionManager))
        }
    }

    /**
     * Handle an incoming relay message (forwarded through PeerJS server).
     */
    internal suspend fun handleIncomingRelay(message: PeerJSServerMessage) {
        // A missing source, payload or data drops the relay without a log line.
        val srcPeerId = message.src ?: return
        val payload = message.payload ?: return
        val encryptedData = payload.data ?: return
        // Drop oversized relay payloads.
        if (encryptedData.length > 65536) {
            // The limit is in string characters; the UTF-8 bytes passed on can be larger.
            Log.w("MessagingConnectionManager", "Relay payload too large (${encryptedData.length} chars), dropping")
            return
        }

        // Only accept relays from known contacts.
        val contact = findContactByPeerId(srcPeerId)
        if (contact == null) {
            if (BuildConfig.DEBUG) Log.w("MessagingConnectionManager", "Relay message from unknown peer: ${srcPeerId.take(8)}...")
            return
        }

        // The gauge is counted before emit, so it includes messages still waiting on collectors
        // and messages no one collects.
        responderInboundGauge.onInboundEnqueued()
        _incomingMessages.emit(IncomingMessage(
            contactId = contact.id,
            message = DataChannelMessage(
                data = encryptedData.toByteArray(Charsets.UTF_8),
                isBinary = false
            )
        ))
    }

    /**
     * Process incoming offer from a contact.
     * Creates a new peer connection and sends back an answer.
     */
    suspend fun handleIncomingOffer(message: PeerJSServerMessage) {
        val peerId = message.src ?: return
        val sdpPayload = message.payload?.sdp

        // Validate SDP is present
        if (sdpPayload == null) {
            // Only the first 8 characters of the peer ID are logged.
            Log.e(TAG, "Received OFFER with null SDP from: ${peerId.take(8)}...")
            if (BuildConfig.DEBUG) {
                // Payload details are logged in debug builds only.
                Log.e(TAG, "iOS format parsing issue. Payload type: ${message.payload?.type}, connectionId: ${message.payload?.connectionId?.take(12)}...")
            }
            return
        }

        // Validate SDP has content
        if (sdpPayload.sdp.isEmpty()) {
            Log.e(TAG, "Received OFFER with empty SDP string from: ${peerId.take(8)}...")
            return
        }

        val connectionId = message.payload?.connectionId
        val encryptedKey = message.payload?.msg

        // Decrypt incoming SDP if encrypted
        val actualSdp = if (signalingDecryptor.isEncrypted(sdpPayload.sdp)) {
            // If decryption fails, the offer is dropped without any reply.
            signalingDecryptor.decryptSdp(sdpPayload.sdp, encryptedKey)
                ?: run {
                    Log.e(TAG, "Failed to decrypt offer SDP from: ${peerId.take(8)}...")
                    return
                }
        } else {
            sdpPayload.sdp
        }

        // Find contact by peer ID
        val myHash = peerIdGenerator.extractUserHash(peerId)?.uppercase() ?: return

        val contact = findContactByPeerId(peerId)

        // Offers are buffered by uppercased user hash. A newer offer from the same hash replaces
        // the earlier one.
        if (contact == null) {
            // Buffer offer if contact not ready yet
            bufferedOffers[myHash] = BufferedOffer(peerId, actualSdp, connectionId)
            return
        }

        val contactId = contact.id

        // Remember the remote SDP MID for this contact
        extractSdpMid(actualSdp)?.let { mid ->
            remoteSdpMids[contactId] = mid
        }

        // Acquire per-connection mutex around connection continuity decisions.
        val mutex = connectionMutexes.computeIfAbsent(contactId) { Mutex() }
        // The lock covers every check and replacement of the contact's client, so two offers for
        // one contact cannot both build a client. The returns inside it leave handleIncomingOffer
        // itself, not just the lock block.
        val client = mutex.withLock {
            val existingClient = connections[contactId]
            // An outgoing offer in flight means both sides offered at once. GlareHandler decides
            // from the remote peer ID which side yields.
            if (pendingOutgoingOffers.contains(contactId)) {
            val glare = glareHandler.shouldYieldToIncomingCall(peerId)
            if (glare.shouldYield) {
                Log.d(TAG, "Glare resolved: polite peer accepting OFFER from ${peerId.take(8)}... for $contactId")
                pendingOutgoingOffers.remove(contactId)
                // The yielding side closes its own pending client and cancels all five per-contact
                // jobs, so none of them outlive the client they serve.
                connections[contactId]?.let { pendingClient ->
                    iceCandidateJobs[contactId]?.cancel()
                    messageCollectionJobs[contactId]?.cancel()
                    relayKeyFlushJobs[contactId]?.cancel()
                    watchdogJobs[contactId]?.cancel()
                    connectionStateJobs[contactId]?.cancel()
                    pendingClient.close()
                    connections.remove(contactId)
                }
            } else {
                Log.d(TAG, "Glare resolved: impolite peer ignoring OFFER from ${peerId.take(8)}... for $contactId")
                return
            }
        } else if (existingClient != null) {
            when {
                // A failed client is closed and replaced by a fresh one below.
                existingClient.isConnectionFailed() -> {
                    existingClient.close()
                    connections.remove(contactId)
                }
                // Only NEW or CONNECTING counts as implicit glare. Any other not-ready state skips
                // this branch and is torn down further below.
                !existingClient.isReady() && !existingClient.isConnected() -> {
                    val state = existingClient.connectionState.value
                    if (state == RTCConnectionState.NEW ||
                        state == RTCConnectionState.CONNECTING) {
                        val glare = glareHandler.shouldYieldToIncomingCall(peerId)
                        if (glare.shouldYield) {
                            Log.d(TAG, "Glare (implicit): polite peer accepting OFFER from ${peerId.take(8)}... for $contactId (state=$state)")
                            iceCandidateJobs[contactId]?.cancel()
                            messageCollectionJobs[contactId]?.cancel()
                            relayKeyFlushJobs[contactId]?.cancel()
                            watchdogJobs[contactId]?.cancel()
                            connectionStateJobs[contactId]?.cancel()
                            existingClient.close()
                            connections.remove(contactId)
                        } else {
                            Log.d(TAG, "Glare (implicit): impolite peer ignoring OFFER from ${peerId.take(8)}... for $contactId (state=$state)")
                            return
                        }
                    }
                }
                else -> {
                    // A client that is ready or connected is kept, and the offer is dropped.
                    Log.d(TAG, "Ignoring incoming OFFER for $contactId — already connected (ready=${existingClient.isReady()}, connected=${existingClient.isConnected()})")
                    return
                }
            }
        }

            // Tear down any stale connection from the same peer instance
            cleanupStaleConnectionByInstanceName(contactId, peerIdGenerator.extractInstanceName(peerId))

            // Any client still mapped at this point is replaced, for example one in a not-ready
            // state outside NEW and CONNECTING.
            connections[contactId]?.let { staleClient ->
                iceCandidateJobs[contactId]?.cancel()
                messageCollectionJobs[contactId]?.cancel()
                relayKeyFlushJobs[contactId]?.cancel()
                watchdogJobs[contactId]?.cancel()
                connectionStateJobs[contactId]?.cancel()
                staleClient.close()
                connections.remove(contactId)
            }

            // The new client is registered before the lock is released, so a later offer for this
            // contact sees it.
            DataChannelClient(contactId, factoryProvider).also { connections[contactId] = it }
        }

        try {
            // Initialize the new data channel client
            client.initialize()

            // Store connection ID if provided in payload
            if (connectionId != null) {
                // When the payload has no connection ID, any earlier value stored for the contact
                // is left in place.
                connectionIds[contactId] = connectionId
            }

            // Start per-connection ICE candidate forwarding to signaling server
            startIceCandidateForwarding(contactId, peerId, client)

            // Start per-connection message collection
            collectIncomingMessages(contactId, client)
            startRelayKeyFlushListener(contactId, peerId, client)

            // Create answer from remote offer
            val offerSdp = SessionDescription(SessionDescription.Type.OFFER, actualSdp)
            val answerSdp = client.createAnswer(offerSdp)

            // Wait for signaling to be connected before sending
            val signalingConnected = withTimeoutOrNull(SIGNALING_READY_TIMEOUT_MS) {
                handleIncomingOfferSignalingReady()
            }
            if (signalingConnected == null) {
                Log.e(TAG, "Signaling not connected after 5s timeout - cannot send answer to: ${contactId.take(8)}...")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return
            }

            // Encrypt answer SDP before sending
            val recipientPublicKey = peerIdGenerator.extractPublicKey(peerId)
            if (recipientPublicKey == null) {
                Log.e(TAG, "Connection aborted: peer encryption key unavailable")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return
            }

            // A null result aborts the connection, so the answer is never sent in plaintext.
            val encryptedResult = signalingEncryptor.encryptSdp(answerSdp.description, recipientPublicKey)

            // Handle encryption failure explicitly
            if (encryptedResult == null) {
                Log.e(TAG, "Answer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
                closeQuietly(client)
                return
            }

            val encryptedSdp = encryptedResult.encryptedData
            val encryptedMsg = encryptedResult.encryptedKey

            // Always encrypted at this point
            peerJSClient.sendAnswer(
                destinationPeerId = peerId,
                sdp = encryptedSdp,
                connectionId = connectionIds[contactId] ?: "messaging-${peerId.take(8)}",
                connectionType = "data",
                msg = encryptedMsg
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it propagates and is not treated as a connection
            // failure.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle incoming offer from contact: ${contactId.take(8)}...", e)
            // Any other failure in setup, answer creation or sending tears down the half-built
            // connection.
            cleanupFailedConnection(contactId)
            closeQuietly(client)
        }
    }

        // Applies a peer's ANSWER to the existing client for that contact. Any missing or
        // undecryptable field, or the absence of a client, ends the call without throwing.
        internal suspend fun handleIncomingAnswer(message: PeerJSServerMessage) {
            val peerId = message.src ?: return
            val rawSdp = message.payload?.sdp
            if (rawSdp == null) {
                android.util.Log.e(
                    "MessagingConnectionManager",
                    "Received ANSWER with null SDP from: ${peerId.take(8)}...",
                )
                // DEBUG: Log the raw message structure for troubleshooting
                if (com.cymevio.android.BuildConfig.DEBUG) {
                    val payloadType = message.payload?.type
                    val connectionId = message.payload?.connectionId
                    android.util.Log.e(
                        "MessagingConnectionManager",
                        "iOS format parsing issue. Payload type: $payloadType, connectionId: ${connectionId?.take(12)}...",
                    )
                }
                return
            }
            // An empty SDP is rejected before the decryption check.
            if (rawSdp.sdp.isEmpty()) {
                android.util.Log.e(
                    "MessagingConnectionManager",
                    "Received ANSWER with empty SDP string from: ${peerId.take(8)}...",
                )
                return
            }
            // Decrypt SDP if encrypted
            val msgKey = message.payload?.msg
            val answerSdp =
                if (signalingDecryptor.isEncrypted(rawSdp.sdp)) {
                    // An encrypted SDP that cannot be decrypted drops the whole answer, and
                    // nothing is applied.
                    signalingDecryptor.decryptSdp(rawSdp.sdp, msgKey)
                        ?: run {
                            android.util.Log.e(
                                "MessagingConnectionManager",
                                "Failed to decrypt answer SDP from: ${peerId.take(8)}...",
                            )
                            return
                        }
                } else {
                    rawSdp.sdp
                }
            // Peer IDs with no extractable user hash are ignored without logging.
            val srcUserIdHash = peerIdGenerator.extractUserHash(peerId) ?: return
            val normalizedHash = srcUserIdHash.uppercase()
            // Resolve contact UUID; fall back to userHash if no Contact exists yet.
            val contactRecord = findContactByPeerId(peerId)
            // Without a contact record the uppercase user hash serves as the key, so connections
            // for unknown peers must be stored under that same uppercase form.
            val contactId = contactRecord?.id ?: normalizedHash

            // The pending-offer mark is cleared for any readable answer, even when no client
            // exists or the answer is later ignored or fails to apply.
            pendingOutgoingOffers.remove(contactId)
            val sdpMid = extractSdpMid(answerSdp)
            // Stored before the connection lookup, so the mid is kept for later candidates even
            // when this answer is dropped.
            if (sdpMid != null) remoteSdpMids[contactId] = sdpMid
            val client = connections[contactId] ?: run {
                android.util.Log.w(
                    "MessagingConnectionManager",
                    "No pending connection for answer from contact: ${contactId.take(8)}...",
                )
                return
            }
            // Ignore a late ANSWER once the connection is already stable.
            if (client.isConnected() || client.isReady()) {
                android.util.Log.d(
                    "MessagingConnectionManager",
                    "Ignoring late ANSWER for ${contactId.take(8)}... — connection already stable",
                )
                return
            }
            try {
                val sdp = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
                client.setRemoteDescription(sdp)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "MessagingConnectionManager",
                    "Failed to apply answer for contact: ${contactId.take(8)}...",
                    e,
                )
            }
        }

        // Adds a remote ICE candidate to the contact's client. Without a client, the candidate is
        // buffered only while an offer for the same hash is buffered, and is otherwise dropped.
        internal suspend fun handleIncomingCandidate(message: PeerJSServerMessage) {
            val peerId = message.src ?: return
            val rawCandidate = message.payload?.candidate ?: return
            val srcUserIdHash = peerIdGenerator.extractUserHash(peerId) ?: return
            val normalizedHash = srcUserIdHash.uppercase()
            // Resolve contact UUID; fall back to userHash if no Contact exists yet.
            val contactRecord = findContactByPeerId(peerId)
            val contactId = contactRecord?.id ?: normalizedHash

            // Decrypt candidate if encrypted
            val msgKey = message.payload?.msg
            var candidateStr = rawCandidate.candidate
            // A failed candidate decryption drops only this candidate, and it is logged only in
            // debug builds.
            if (signalingDecryptor.isCandidateEncrypted(candidateStr)) {
                candidateStr =
                    signalingDecryptor.decryptCandidate(candidateStr, msgKey)
                        ?: run {
                            if (com.cymevio.android.BuildConfig.DEBUG) {
                                android.util.Log.e(
                                    "MessagingConnectionManager",
                                    "Failed to decrypt ICE candidate from: ${peerId.take(8)}...",
                                )
                            }
                            return
                        }
            }
            val client = connections[contactId]
            if (client == null) {
                // If an offer is buffered but no connection exists yet,
                // buffer the candidates so they are not dropped.
                if (bufferedOffers.containsKey(normalizedHash)) {
                    // computeIfAbsent creates the list atomically, and CopyOnWriteArrayList allows
                    // concurrent adds from parallel signaling messages.
                    val list = bufferedCandidates.computeIfAbsent(normalizedHash) { CopyOnWriteArrayList() }
                    list.add(
                        BufferedCandidate(
                            candidateStr,
                            rawCandidate.sdpMid,
                            rawCandidate.sdpMLineIndex,
                        ),
                    )
                } else {
                    android.util.Log.w(
                        "MessagingConnectionManager",
                        "No connection for ICE candidate from contact: ${contactId.take(8)}... - candidate dropped",
                    )
                }
                return
            }
            try {
                // Candidates may arrive packed as "candidate|sdpMid|sdpMLineIndex".
                // Unpack them so the ICE candidate attributes are kept.
                val actualCandidate: String
                val actualSdpMid: String
                val actualSdpMLineIndex: Int

                val parts = candidateStr.split("|")
                // Unpacks only when there are exactly three parts and the third is an integer. For
                // example, "cand|0|0" gives mid "0" and index 0. A string with more or fewer "|"
                // parts, or a non-numeric third part, is used whole.
                if (parts.size == 3 && parts[2].toIntOrNull() != null) {
                    actualCandidate = parts[0]
                    actualSdpMid = parts[1]
                    actualSdpMLineIndex = parts[2].toInt()
                } else {
                    actualCandidate = candidateStr
                    // The payload's sdpMid wins, then the mid taken from the peer's answer SDP,
                    // then "0". A missing line index defaults to 0.
                    actualSdpMid = rawCandidate.sdpMid ?: remoteSdpMids[contactId] ?: "0"
                    actualSdpMLineIndex = rawCandidate.sdpMLineIndex ?: 0
                }

                val iceCandidate =
                    IceCandidate(
                        actualSdpMid,
                        actualSdpMLineIndex,
                        actualCandidate,
                    )
                client.addIceCandidate(iceCandidate)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(
                    "MessagingConnectionManager",
                    "Failed to add ICE candidate for contact: ${contactId.take(8)}...",
                    e,
                )
            }
        }

    /**
     * Called when the remote peer disconnects/closes their signaling connection.
     */
    internal fun handleRemoteLeave(message: PeerJSServerMessage) {
        // A leave notice without a source peer id cannot be matched to a contact and is ignored.
        val remotePeerId = message.src ?: return

        // Stops here when the peer id yields no user hash; otherwise the hash is uppercased.
        val userHash = peerIdGenerator.extractUserHash(remotePeerId)?.uppercase() ?: return
    }

    /**
     * Start forwarding ICE candidates for a specific contact
     */
    private fun startIceCandidateForwarding(contactId: String, remotePeerId: String, client: DataChannelClient) {
        // Cancel existing job if any
        iceCandidateJobs[contactId]?.cancel()

        val capturedScope = synchronized(this) { scope }
        // Stored under the contact id so the next call can cancel this job before starting a
        // replacement.
        iceCandidateJobs[contactId] = capturedScope.launch {
            // Errors are caught per candidate inside the collector, so one bad candidate does not
            // end forwarding; only cancelling the job stops it.
            forwardIceCandidates(client, remotePeerId, contactId)
        }
    }

    /**
     * Start listening for relay key flushes for a specific contact, replacing any previous listener.
     */
    private fun startRelayKeyFlushListener(contactId: String, remotePeerId: String, client: DataChannelClient) {
        // Cancel existing job if any
        relayKeyFlushJobs[contactId]?.cancel()

        val capturedScope = synchronized(this) { scope }
        relayKeyFlushJobs[contactId] = capturedScope.launch {
            // Runs on every ready event, so pending relay keys are flushed again whenever
            // the channel reopens.
            RelayKeyFlushListener(client, this@MessagingConnectionManager, contactId, remotePeerId).collectReady()
        }
    }

    /**
     * Start collecting messages received from a specific contact, replacing any previous collector.
     */
    private fun collectIncomingMessages(contactId: String, client: DataChannelClient) {
        // Cancel existing job if any
        messageCollectionJobs[contactId]?.cancel()

        val capturedScope = synchronized(this) { scope }
        messageCollectionJobs[contactId] = capturedScope.launch {
            // Each message is tagged with its contact id, so one shared stream can carry every
            // contact's messages.
            collectIncomingMessages(client, contactId)
        }
    }

    // Returns the first media id (a=mid) found in the SDP, or null if there is none.
    private fun extractSdpMid(sdp: String): String? =
        Regex("a=mid:(\\S+)").find(sdp)?.groupValues?.get(1)

        // All durations below are in milliseconds.
        companion object {
            private const val TAG = "MessagingConnectionManager"
            private const val INITIAL_RECONNECT_DELAY_MS = 1000L
            private const val MAX_RECONNECT_DELAY_MS = 15000L
            private const val MAX_MESSAGING_RECONNECT_ATTEMPTS = 3
            private const val DATA_CHANNEL_WATCHDOG_MS = 30_000L
            private const val BUFFER_HIGH_WATERMARK_BYTES = 262_144L
            /** Timeout for waiting for the signaling connection before sending an answer. */
            private const val SIGNALING_READY_TIMEOUT_MS = 5000L
        }

    /** Buffered offer received before messaging is initialized */
    private data class BufferedOffer(
        val srcPeerId: String,
        val decryptedSdp: String,
        val connectionId: String?,
        val timestamp: Long = System.currentTimeMillis()
    )

    /** Buffered ICE candidate received before messaging is initialized */
    private data class BufferedCandidate(
        val decryptedCandidate: String,
        val payloadSdpMid: String?,
        val payloadSdpMLineIndex: Int?
    )

    /**
     * Data class representing a message received from a specific contact.
     *
     * @param contactId The ID of the contact who sent the message
     * @param message The received message
     */
    data class IncomingMessage(
        val contactId: String,
        val message: DataChannelMessage
    )
}
