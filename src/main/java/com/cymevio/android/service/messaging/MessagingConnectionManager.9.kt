package com.cymevio.android.service.messaging

import android.content.Context
import com.cymevio.android.data.webrtc.WebRTCClient
import com.cymevio.android.domain.crypto.CryptoProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.LocalUserProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.domain.signaling.SignalingHandler
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.messaging.receiver.IncomingMessageReceiver
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Connection lifecycle manager for WebRTC DataChannel connections,
 * the PeerJS signaling state machine (offer, answer, ICE exchange,
 * and glare resolution), message handling with auto-reconnection,
 * and the coordinated connect/disconnect/cleanup orchestration.
 *
 * Manages the SSOT ([connections] map), disconnect state tracking,
 * reconnection policies, and notification to the connection state callback.
 *
 * Depends on:
 * - [com.cymevio.android.service.messaging.DataChannelClient] for individual connection management
 * - [com.cymevio.android.data.webrtc.WebRTCClient] for peer connection lifecycle
 * - [com.cymevio.android.domain.signaling.SignalingHandler] for PeerJS signaling
 * - [com.cymevio.android.service.messaging.SignalingDecryptor] for encrypted payloads
 * - [com.cymevio.android.service.messaging.receiver.IncomingMessageReceiver] for message parsing
 * - [com.cymevio.android.domain.repository.LocalUserProvider] for own peer ID resolution
 */
@Singleton
class MessagingConnectionManager
    @Inject
    internal constructor(
        @ApplicationContext private val context: Context,
        private val webRTCClient: WebRTCClient,
        private val signalingHandler: SignalingHandler,
        private val contactRepository: ContactRepository,
        private val localUserProvider: LocalUserProvider,
        private val cryptoProvider: CryptoProvider,
        private val peerIdGenerator: PeerIdGenerator,
        private val signalingDecryptor: SignalingDecryptor,
        private val messageManagerProvider: javax.inject.Provider<com.cymevio.android.service.messaging.manager.MessageManager>,
        private val incomingMessageReceiver: IncomingMessageReceiver,
        private val coroutineScope: CoroutineScope,
    ) : HandshakeChannelSender, PeerDataChannelStateProvider {
        // MARK: - Properties

        // DataChannelClients keyed by contact ID (SSOT for all peer connections).
        private val connections = ConcurrentHashMap<String, DataChannelClient>()

        // Checks the local connection map first, then the PeerJS connection type.
        override fun isPeerDataChannelConnected(contactId: String): Boolean {
            // The first casing present in the map decides: a later casing is tried only when no
            // entry exists under the earlier key, so a present but not-ready entry stops the
            // lookup.
            val local = connections[contactId]?.isReady()
                ?: connections[contactId.uppercase()]?.isReady()
                ?: connections[contactId.lowercase()]?.isReady()

            // PeerJS connection type ("data"|"media") is an independent liveness signal.
            val signalingState = signalingHandler.getConnectionState(contactId.uppercase())

            // `local` is null when no casing matched, so comparing with true treats a missing
            // entry as not connected.
            return local == true || signalingState?.connectionType == "data"
        }

        private val contactUserHashToContactId = ConcurrentHashMap<String, String>()
        internal val pendingOutgoingOffers = ConcurrentHashMap.newKeySet<String>()
        private val remoteSdpMids = ConcurrentHashMap<String, String>()

        // Offers received before a connection can be created for them.
        internal class BufferedOffer(
            val sdp: String,
            val from: String,
            val msg: String?,
        )

        private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()
        private val bufferedCandidates = ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedCandidate>>()

        // Holds the candidate after decryption, but still in its packed
        // "candidate|sdpMid|sdpMLineIndex" form if it arrived that way, since unpacking happens
        // only when a client exists.
        internal class BufferedCandidate(
            val candidate: String,
            val sdpMid: String?,
            val sdpMLineIndex: Int?,
        )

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

    }
