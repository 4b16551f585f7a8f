package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import com.cymevio.android.service.webrtc.RTCConnectionState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Manager for messaging connections - uses regular PeerJSClient for data channels.
 */
@Singleton
class MessagingConnectionManager @Inject constructor(
    internal val peerJSClient: PeerJSClient,
    internal val peerIdGenerator: PeerIdGenerator,
    private val peerPresenceManager: PeerPresenceManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    internal val contactRepository: ContactRepository,
    internal val signalingEncryptor: SignalingEncryptor,
    private val factoryProvider: PeerConnectionFactoryProvider
) : HandshakeChannelSender, PeerDataChannelStateProvider {
    /**
     * Keyed by contact id. At most one client per contact.
     */
    internal val connections = ConcurrentHashMap<String, DataChannelClient>()

    /**
     * Contact id to the connection id sent with the offer.
     */
    internal val connectionIds = ConcurrentHashMap<String, String>()

    // Contacts with an outgoing offer sent but not yet answered
    internal val pendingOutgoingOffers: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // Buffered incoming offers, keyed by the sender's name hash
    private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()

    /**
     * Contact id to the wall-clock millis when its client was created.
     */
    private val connectionCreatedAt = ConcurrentHashMap<String, Long>()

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
        // Checked only after a peer is found, so a negotiation still in NEW or CONNECTING is kept
        // rather than replaced. If no peer is found, the call returns false even while that
        // negotiation is pending.
        if (existingClient != null) {
            val state = existingClient.connectionState.value
            if (state == RTCConnectionState.NEW || state == RTCConnectionState.CONNECTING) {
                return true
            }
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
                peerJSClient.connectionState.first { it == ConnectionState.CONNECTED }
            }
            if (signalingReady == null) {
                Log.e(
                    TAG,
                    "Signaling not connected after ${signalingTimeout}ms timeout (was $currentSignalingState) - cannot send offer to: ${contactId.take(8)}..."
                )
                cleanupFailedConnection(contactId)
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
                return false
            }

            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientX25519Key)
            // There is no plaintext fallback. A failed encryption tears the connection down.
            if (encrypted == null) {
                Log.e(TAG, "Offer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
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
            false
        }
    }

    companion object {
        private const val TAG = "MessagingConnectionManager"
    }
}
