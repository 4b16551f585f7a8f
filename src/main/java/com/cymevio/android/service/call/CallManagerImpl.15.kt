package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.SessionDescription

// This file holds one section of CallManagerImpl: the handlers for incoming
// renegotiation offers, outgoing call cancellation after glare, and incoming
// answers. The members below are declared in the other sections and used here:
//   private fun stopIceCandidateForwarding()
//   private fun isCallControlPeerInActiveCall(peerId: String): Boolean
//   private fun sdpHasActiveVideo(sdp: String): Boolean
//   private fun extractSdpMid(sdp: String): String?
@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val stateMachine: CallStateMachine,
    private val signalingDecryptor: SignalingDecryptor,
    private val signalingEncryptor: SignalingEncryptor,
    private val sessionTokens: CallSessionTokenStore
) : CallManager, WipeLifecycleListener {

    @Volatile
    private var currentConnectionId: String? = null

    @Volatile
    private var currentHasVideo = false

    @Volatile
    private var remoteSdpMid: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    private val _callState = MutableStateFlow(CallState())

    private val renegotiationMutex = Mutex()

    /**
     * Answers a renegotiation offer received over WS signaling. WebRTC state changes are
     * serialized by `renegotiationMutex`.
     */
    private suspend fun handleSignalingRenegotiationOffer(
        remotePeerId: String,
        sdp: String,
        connectionId: String?
    ) {
        try {
            // The early return leaves only the withLock block, and with nothing after it the whole
            // handler ends without sending an answer.
            renegotiationMutex.withLock {
                // Early reject gate for the WS-signaled SDP before handing it to WebRTC:
                // require non-empty, cap the payload at 64 KB and reject NUL bytes.
                if (sdp.isEmpty() || sdp.length > 64 * 1024 || sdp.contains(0.toChar())) {
                    Log.w(TAG, "Rejected WS renegotiation offer: SDP invalid " +
                        "(len=${sdp.length})")
                    return@withLock
                }
                val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
                val answer = webRTCClient.createAnswer(offer, currentHasVideo)
                val remotePublicKey = peerIdGenerator.extractPublicKey(remotePeerId)
                // The answer is only ever sent encrypted; fail instead of sending nothing silently.
                val encryptedAnswer = remotePublicKey?.let {
                    // If the throw below is reached with a non-null key, encryptSdp returned null,
                    // which picks the second message.
                    signalingEncryptor.encryptSdp(answer.description, it)
                } ?: throw CallException(
                    if (remotePublicKey == null) {
                        "Signaling renegotiation aborted: peer encryption key unavailable"
                    } else {
                        "Signaling renegotiation aborted: answer SDP encryption failed"
                    }
                )
                val encryptedSdp = encryptedAnswer.encryptedData
                val encryptedKey = encryptedAnswer.encryptedKey
                // The connection id falls back from the offer's id, to the current call's id, to a
                // fresh random UUID.
                peerJSClient.sendAnswer(
                    remotePeerId,
                    encryptedSdp,
                    connectionId ?: currentConnectionId ?: UUID.randomUUID().toString(),
                    "media",
                    encryptedKey
                )
                // Re-poll the receiver tracks now that the answer is sent.
                webRTCClient.checkAndExposeReceiverTracks()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being logged as a
            // failed renegotiation.
            throw e
        } catch (e: Exception) {
            // A CallException thrown above also lands here and is only logged. No state machine
            // event is sent, and withLock has already released the mutex.
            Log.e(TAG, "Failed to handle signaling renegotiation offer", e)
        }
    }

    /**
     * Tears down a staged outgoing-call attempt after loss of a glare tie-break, without
     * touching the call state machine.
     */
    private suspend fun cancelOutgoingCallForGlare() {
        // Forwarding stops before the connection closes, so no further candidates from this
        // attempt are sent.
        stopIceCandidateForwarding()
        webRTCClient.close()
        // No stateMachine event is sent here; only the session tokens for the peer are cleared.
        resolvedRemotePeerId?.let {
            // When no remote peer id has been resolved, no session tokens are cleared.
            sessionTokens.clearOutbound(it)
            sessionTokens.clearActive(it)
        }
    }

    private suspend fun handleIncomingAnswer(message: PeerJSServerMessage) {
        val payload = message.payload
        val sdp = payload?.sdp
        if (sdp == null) {
            Log.e(TAG, "Received answer without SDP payload")
            return
        }

        val answeringPeerId = message.src
        if (answeringPeerId == null) {
            Log.e(TAG, "Received answer without source peer ID")
            return
        }
        // The answer's source must be a peer of the active call.
        if (!isCallControlPeerInActiveCall(answeringPeerId)) return
        val echoedCallId = message.payload?.callId
        val outboundCallId = sessionTokens.outboundCallId(answeringPeerId)
        val incomingConnectionId =
            message.payload?.connectionId
        val expectedConnectionId = currentConnectionId

        // Silently drop answers whose callId or connectionId belong to another call.
        val staleByCallId =
            !echoedCallId.isNullOrEmpty() &&
            outboundCallId != null &&
            echoedCallId != outboundCallId
        // Likewise, a null on either side is not treated as a connection mismatch.
        val staleByConnectionId =
            incomingConnectionId != null && expectedConnectionId != null &&
                incomingConnectionId != expectedConnectionId
        if (staleByCallId || staleByConnectionId) return

        if (echoedCallId != null && CallEndedAuth.isValidCallId(echoedCallId)) {
            sessionTokens.setActive(answeringPeerId, echoedCallId)
        }

        // Answers are only ever sent encrypted; a plaintext answer is not accepted.
        if (!signalingDecryptor.isEncrypted(sdp.sdp)) {
            Log.e(TAG, "Received unencrypted answer SDP")
            return
        }
        // A decryption failure moves the state machine to Error, while an unencrypted answer above
        // is only logged and dropped.
        val actualSdp = signalingDecryptor.decryptSdp(sdp.sdp, message.payload?.msg) ?: run {
            Log.e(TAG, "Failed to decrypt incoming answer SDP")
            stateMachine.processEvent(CallStateMachine.CallEvent.Error("Failed to decrypt SDP"))
            return
        }

        remoteSdpMid = extractSdpMid(actualSdp)

        // The remote answer SDP tells whether the peer is sending video.
        if (sdpHasActiveVideo(actualSdp)) {
            _callState.update { current ->
                current.copy(videoActive = true)
            }
        }

        try {
            val sessionDescription = SessionDescription(SessionDescription.Type.ANSWER, actualSdp)
            webRTCClient.setRemoteDescription(sessionDescription)
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than being reported as an SDP error.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set remote description", e)
            stateMachine.processEvent(
                CallStateMachine.CallEvent.Error(e.message ?: "SDP error")
            )
        }
    }

}
