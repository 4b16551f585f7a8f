package com.cymevio.android.service.call

import android.os.SystemClock
import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.messaging.SignalingDecryptor
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementation of CallManager using PeerJS for signaling.
 * 
 * Key Features:
 * - WebRTC offer signaling via PeerJS
 * - Glare handling (simultaneous outgoing calls)
 * - Call state management via state machine
 * 
 * Dependencies:
 * - PeerJSClient: Handles PeerJS signaling operations
 * - CallStateMachine: Manages call state transitions
 * - GlareHandler: Resolves simultaneous call conflicts
 * 
 * @see CallStateMachine for state transitions
 * @see GlareHandler for glare resolution logic
 */
@Singleton
class CallManagerImpl @Inject constructor(
    private val signalingDecryptor: SignalingDecryptor,
    private val peerJSClient: PeerJSClient,
    private val stateMachine: CallStateMachine,
    private val glareHandler: GlareHandler,
    private val sessionTokens: CallSessionTokenStore,
) : CallManager, WipeLifecycleListener {

    private val TAG = "CallManagerImpl"
    private val RECENT_CALL_END_WINDOW_MS = 15_000L

    @Volatile
    private var pendingCallerPeerId: String? = null

    @Volatile
    private var currentConnectionId: String? = null

    @Volatile
    private var pendingOffer: String? = null

    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()

    @Volatile
    private var remoteSdpMid: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    @Volatile
    private var scope: CoroutineScope? = null

    private suspend fun handleIncomingOffer(message: PeerJSServerMessage) {
        val fromPeerId = message.src ?: run {
            Log.e(TAG, "Received offer without source peer ID")
            return
        }

        val payload = message.payload
        val sdpPayload = payload?.sdp
        if (sdpPayload == null) {
            Log.e(TAG, "Received offer without SDP payload")
            return
        }

        // Plain SDP is passed through unchanged. An encrypted SDP that fails to decrypt drops the
        // offer without any reply to the sender.
        val decryptedSdp: String = if (signalingDecryptor.isEncrypted(sdpPayload.sdp)) {
            val result = signalingDecryptor.decryptSdp(sdpPayload.sdp, payload?.msg)
            if (result == null) {
                Log.e(TAG, "Failed to decrypt incoming offer SDP")
                return
            }
            result
        } else {
            sdpPayload.sdp
        }

        val currentState = stateMachine.state.value

        val fromMatchesCurrentCall =
            (fromPeerId == pendingCallerPeerId || fromPeerId == resolvedRemotePeerId)

        // Another offer from the current remote peer while a call exists = WebRTC renegotiation.
        if (stateMachine.isCallActive() && fromMatchesCurrentCall) {
            if (currentState is CallStateMachine.CallState.Ringing) {
                // Not accepted yet — just update the stored offer.
                pendingOffer = decryptedSdp
                remoteSdpMid = extractSdpMid(decryptedSdp)
                return
            }
            // Mid-call renegotiation.
            scope!!.launch {
                signalingDecryptor.applyRemoteSDP(
                    decryptedSdp, PeerJSClient.SDP_TYPE_OFFER, null, fromPeerId,
                )
            }
            return
        }

        // Both sides called each other at once: let the glare handler decide who yields.
        if (glareHandler.isGlareCondition(currentState) &&
            CallPeerIdentity.samePeer(fromPeerId, resolvedRemotePeerId)
        ) {
            scope!!.launch {
                handleGlareCondition(fromPeerId, decryptedSdp, payload?.connectionId, payload?.callId)
            }
            return
        }

        // Reached only when the offer is neither a renegotiation nor glare from the peer being
        // called, so any other call in progress gets a busy-reject.
        if (stateMachine.isCallActive()) {
            try {
                peerJSClient.sendCallControl(fromPeerId, "reject", payload?.connectionId)
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops, while any other failure
                // of the busy-reject is only logged and the offer is dropped.
                throw cancel
            } catch (e: Exception) {
                Log.w(TAG, "Busy-reject to ${fromPeerId.take(8)}... failed: ${e.message}")
            }
            return
        }

        // An offer for a call that just ended with this peer is a stale re-offer; ignore it.
        val callId = payload?.callId
        val sawRecentCallEnd = if (callId != null) {
            sessionTokens.isRecentlyEnded(fromPeerId, callId)
        } else {
            val endedAt = lastCallEndedAtMs[stableKeyForPeer(fromPeerId)]
            // Fallback when the offer has no callId. elapsedRealtime is monotonic, so wall-clock
            // changes do not matter: a call ended at 100_000 ms blocks an offer at 110_000 ms
            // (10_000 < 15_000) but not one at 116_000 ms.
            endedAt != null && (SystemClock.elapsedRealtime() - endedAt) < RECENT_CALL_END_WINDOW_MS
        }
        if (sawRecentCallEnd) {
            return
        }

        stampInboundActiveCallId(fromPeerId, payload?.callId, "offer.recv")
        remoteSdpMid = extractSdpMid(decryptedSdp)
        pendingOffer = decryptedSdp
        // Storing the caller makes later offers from this peer count as renegotiation in the check
        // above.
        pendingCallerPeerId = fromPeerId

        // A random id is used when the remote sends no connectionId, so the field is never null
        // once an offer is accepted.
        currentConnectionId = payload?.connectionId ?: java.util.UUID.randomUUID().toString()

        val hasVideo = sdpHasActiveVideo(decryptedSdp)
        handleIncomingCall(fromPeerId, hasVideo = hasVideo, callerAlias = null)
    }

    private suspend fun handleGlareCondition(
        remotePeerId: String,
        remoteSdp: String,
        remoteConnectionId: String?,
        remoteCallId: String? = null,
    ) {
        val resolution = glareHandler.shouldYieldToIncomingCall(remotePeerId)
        
        // When this side does not yield, the remote offer is dropped and the outgoing call
        // continues.
        if (resolution.shouldYield) {
            cancelOutgoingCallForGlare()

            pendingOffer = remoteSdp
            pendingCallerPeerId = remotePeerId

            currentConnectionId = remoteConnectionId ?: java.util.UUID.randomUUID().toString()

            val hasVideo = sdpHasActiveVideo(remoteSdp)

            // The outgoing call is cancelled and the state machine reset before the incoming call
            // is entered.
            stateMachine.reset()

            stampInboundActiveCallId(remotePeerId, remoteCallId, "offer.recv.glare-yield")
            handleIncomingCall(remotePeerId, hasVideo = hasVideo, callerAlias = null)
        }
    }

}
