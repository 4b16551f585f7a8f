package com.cymevio.android.service.messaging

import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.webrtc.DataChannelMessage
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel
import timber.log.Timber

/**
 * Manages WebRTC data channel connections for messaging with contacts.
 *
 * Offers that arrive before messaging is initialized are buffered and replayed later.
 */
@Singleton
class MessagingConnectionManager @Inject constructor(
    private val webRtcManager: WebRtcManager,
    private val signalingManager: SignalingServiceManager,
    internal val peerIdGenerator: PeerIdGenerator,
    private val defaultDispatcher: CoroutineDispatcher

) : HandshakeChannelSender, PeerDataChannelStateProvider {

    /**
     * Launchers read this under the instance lock once per job, so each job starts on a single
     * scope even if the field is reassigned.
     */
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultDispatcher)

    // Per-contact jobs forwarding local ICE candidates to the remote peer.
    internal val iceCandidateJobs = ConcurrentHashMap<String, Job>()

    // Per-contact jobs collecting messages received on the data channel.
    private val messageCollectionJobs = ConcurrentHashMap<String, Job>()

    // Per-contact jobs that flush pending relay keys for a contact.
    private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()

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
            client.iceCandidates.collect { candidate ->
                try {
                    // Build candidate JSON payload
                    val payload = buildJsonObject {
                        put("sdpCandidate", candidate.sdpCandidate)
                        // Only set sdpMid if non-empty
                        if (!candidate.sdpMid.isNullOrBlank()) {
                        // A null or blank media id is left out of the payload rather than sent as
                        // an empty value.
                        put("sdpMid", candidate.sdpMid)
                    }
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                    }

                    // A failed send is logged and skipped rather than thrown, so later candidates
                    // are still sent.
                    signalingManager.sendCandidate(
                        toPeerId = remotePeerId,
                        candidate = payload,
                        connectionId = "${identity?.instanceId}_$contactId"
                    ).onFailure { error ->
                        Timber.w(error, "Failed to send ICE candidate to contact $contactId")
                    }
                } catch (e: IllegalArgumentException) {
                    // IllegalArgumentException is treated as benign and logged at debug level
                    // only, unlike other exceptions.
                    Timber.d("ICE forwarding ignored (benign): ${e.message}")
                } catch (e: Exception) {
                    Timber.e(e, "Error forwarding ICE candidate for contact $contactId")
                }
            }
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
            // Runs on every transition to OPEN, so pending relay keys are flushed again whenever
            // the channel reopens.
            client.dataChannelState.collect { state ->
                if (state == DataChannel.State.OPEN) {
                    flushPendingRelayKeys(contactId, remotePeerId, client)
                }
            }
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
            client.incomingMessages.collect { message ->
                _incomingMessages.emit(IncomingMessage(contactId, message))
            }
        }
    }

    // Returns the first media id (a=mid) found in the SDP, or null if there is none.
    private fun extractSdpMid(sdp: String): String? =
        Regex("a=mid:(\\S+)").find(sdp)?.groupValues?.get(1)

    companion object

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
