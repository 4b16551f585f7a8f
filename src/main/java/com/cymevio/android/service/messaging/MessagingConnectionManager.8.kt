package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.call.GlareHandler
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import com.cymevio.android.service.webrtc.RTCConnectionState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.SessionDescription

/**
 * Manages WebRTC peer connections for messaging.
 */
@Singleton
class MessagingConnectionManager @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val signalingDecryptor: SignalingDecryptor,
    private val signalingEncryptor: SignalingEncryptor,
    private val factoryProvider: PeerConnectionFactoryProvider,
    private val glareHandler: GlareHandler,
) : HandshakeChannelSender, PeerDataChannelStateProvider {

    private val connections = ConcurrentHashMap<String, DataChannelClient>()

    // Per-connection job tracking for ICE candidate forwarding
    private val iceCandidateJobs = ConcurrentHashMap<String, Job>()

    // Per-connection job tracking for message collection
    private val messageCollectionJobs = ConcurrentHashMap<String, kotlinx.coroutines.Job>()
    private val relayKeyFlushJobs = ConcurrentHashMap<String, kotlinx.coroutines.Job>()

    // Connection ID per contact
    private val connectionIds = ConcurrentHashMap<String, String>()

    private val remoteSdpMids = ConcurrentHashMap<String, String>()

    // Glare prevention: track contacts with outgoing offers in-flight.
    // Used by handleIncomingOffer for glare detection.
    internal val pendingOutgoingOffers = ConcurrentHashMap.newKeySet<String>()

    /**
     * Keyed by uppercased user hash, not contact ID, because no contact is known yet.
     */
    private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()
    /**
     * Mutexes are created on first use for each contact.
     */
    private val connectionMutexes = ConcurrentHashMap<String, Mutex>()

    // Per-connection job tracking for watchdog and state observation
    private val watchdogJobs = ConcurrentHashMap<String, Job>()
    private val connectionStateJobs = ConcurrentHashMap<String, Job>()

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
            val signalingConnected = withTimeoutOrNull(5000L) {
                peerJSClient.connectionState.first { it == ConnectionState.CONNECTED }
            }
            if (signalingConnected == null) {
                Log.e(TAG, "Signaling not connected after 5s timeout - cannot send answer to: ${contactId.take(8)}...")
                cleanupFailedConnection(contactId)
                return
            }

            // Encrypt answer SDP before sending
            val recipientPublicKey = peerIdGenerator.extractPublicKey(peerId)
            if (recipientPublicKey == null) {
                Log.e(TAG, "Connection aborted: peer encryption key unavailable")
                cleanupFailedConnection(contactId)
                return
            }

            // A null result aborts the connection, so the answer is never sent in plaintext.
            val encryptedResult = signalingEncryptor.encryptSdp(answerSdp.description, recipientPublicKey)

            // Handle encryption failure explicitly
            if (encryptedResult == null) {
                Log.e(TAG, "Answer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
                return
            }

            val encryptedSdp = encryptedResult.encryptedData
            val encryptedMsg = encryptedResult.encryptedKey

            // Always encrypted at this point
            peerJSClient.sendAnswer(
                targetPeerId = peerId,
                sdp = encryptedSdp,
                connectionId = connectionIds[contactId] ?: "messaging-${peerId.take(8)}",
                type = "data",
                encryptedKey = encryptedMsg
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
        }
    }

    companion object {
        private const val TAG = "MessagingConnectionManager"
    }
}
