package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

@Singleton
class MessagingConnectionManager @Inject constructor(
    private val factoryProvider: PeerConnectionFactoryProvider,
    internal val peerJSClient: PeerJSClient,
    internal val peerIdGenerator: PeerIdGenerator,
    internal val signalingEncryptor: SignalingEncryptor
) : HandshakeChannelSender, PeerDataChannelStateProvider {

    /** contactId → DataChannelClient */
    internal val connections: ConcurrentHashMap<String, DataChannelClient> = ConcurrentHashMap()

    internal val iceCandidateJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    private val messageCollectionJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()
    private val relayKeyFlushJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()

    /** Connection ID tracking (PeerJS connection.id for Answer messages) */
    internal val connectionIds: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    private val remoteSdpMids: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    private val bufferedCandidates: ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedCandidate>> = ConcurrentHashMap()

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
                awaitSignalingReady()
            }

            // A null result means the 5000 ms timeout expired before signaling was ready.
            if (signalingReady == null) {
                android.util.Log.e("MessagingConnectionManager", "Signaling not connected after 5s - cannot send answer to: ${contactId.take(8)}...")
                cleanupFailedConnection(contactId)
                return false
            }

            // Encrypt the answer SDP for the remote peer
            val remotePublicKeyBase64 = peerIdGenerator.extractPublicKey(srcPeerId)
            if (remotePublicKeyBase64 == null) {
                android.util.Log.e("MessagingConnectionManager", "Connection aborted: peer encryption key unavailable")
                cleanupFailedConnection(contactId)
                return false
            }
            val encrypted = signalingEncryptor.encryptSdp(answer.description, remotePublicKeyBase64)
            if (encrypted == null) {
                // Fail-secure on encryption failure — do NOT fall back to plaintext.
                android.util.Log.e("MessagingConnectionManager", "Answer SDP encryption failed — aborting to prevent plaintext leak")
                cleanupFailedConnection(contactId)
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
            false
        }
    }

    companion object {
        /** Timeout for waiting for the signaling connection before sending an answer. */
        private const val SIGNALING_READY_TIMEOUT_MS = 5000L
    }
}
