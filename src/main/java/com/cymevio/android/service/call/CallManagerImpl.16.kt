package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSInboundChannel
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.call.CallStateMachine.CallState
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val stateMachine: CallStateMachine,
    private val signalingDecryptor: SignalingDecryptor,
    private val terminationGate: InboundTerminationGate,
) : CallManager, WipeLifecycleListener {

    @Volatile
    private var currentConnectionId: String? = null

    @Volatile
    private var pendingCallerPeerId: String? = null

    @Volatile
    private var remoteSdpMid: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    /**
     * Volatile so a reassigned scope is seen by threads launching new work.
     */
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val expireRetried = AtomicBoolean(false)
    private val expireRetryJob = AtomicReference<Job?>(null)
    /**
     * Keyed by stableKeyForPeer(peerId). A missing entry gives a null lastCallEndedAtMs in the
     * snapshot.
     */
    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()

    private suspend fun handleIncomingCandidate(message: PeerJSServerMessage) {
        val encryptedCandidate = message.payload?.candidate
        if (encryptedCandidate == null) {
            Log.w(TAG, "Received candidate without payload")
            return
        }

        // Decrypt candidate if encrypted
        val candidateString = if (signalingDecryptor.isCandidateEncrypted(encryptedCandidate.candidate)) {
            val decrypted = signalingDecryptor.decryptCandidate(
                encryptedCandidate.candidate,
                message.payload?.msg
            )
            // A candidate that fails to decrypt is dropped, not passed on as ciphertext.
            if (decrypted == null) {
                Log.e(TAG, "Failed to decrypt ICE candidate")
                return
            }
            decrypted
        } else {
            encryptedCandidate.candidate
        }

        try {
            // A "candidate|sdpMid|sdpMLineIndex" token carries its own sdpMid and index; otherwise use the payload's fields
            val parts = candidateString.split("|")
            val actualCandidate: String
            val actualSdpMid: String
            val actualSdpMLineIndex: Int

            // Example: "cand|audio|1" gives sdpMid "audio" and index 1. "a|b|x" fails the number
            // check, so the whole string is used as the candidate.
            if (parts.size == 3 && parts[2].toIntOrNull() != null) {
                actualCandidate = parts[0]
                actualSdpMid = parts[1]
                actualSdpMLineIndex = parts[2].toInt()
            } else {
                actualCandidate = candidateString
                // Fallback order is payload sdpMid, then remoteSdpMid, then "0". The index
                // defaults to 0 when the payload has none.
                actualSdpMid = encryptedCandidate.sdpMid ?: remoteSdpMid ?: "0"
                actualSdpMLineIndex = encryptedCandidate.sdpMLineIndex ?: 0
            }

            val iceCandidate = IceCandidate(actualSdpMid, actualSdpMLineIndex, actualCandidate)
            webRTCClient.addIceCandidate(iceCandidate)
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to add ICE candidate", e)
        }
    }

    /**
     * Peer sent leave; the termination gate decides whether it ends the current call.
     */
    private fun handleRemoteLeave(message: PeerJSServerMessage) {
        val event = InboundTerminationGate.InboundTermination.Leave(
            src = message.src,
            connectionId = message.payload?.connectionId,
        )
        applyTerminationDecision(terminationGate.evaluate(event, currentTerminationSnapshot()))
    }

    private fun currentTerminationSnapshot(): InboundTerminationGate.CallSnapshot {
        // The resolved peer ID wins over the pending caller ID. The last-ended lookup uses the
        // same stableKeyForPeer key as lastCallEndedAtMs.
        val srcPeerForGuard = resolvedRemotePeerId ?: pendingCallerPeerId
        return InboundTerminationGate.CallSnapshot(
            active = stateMachine.isCallActive(),
            pendingCallerPeerId = pendingCallerPeerId,
            resolvedRemotePeerId = resolvedRemotePeerId,
            currentConnectionId = currentConnectionId,
            machineState = callStateToMachineState(stateMachine.state.value),
            lastCallEndedAtMs = srcPeerForGuard?.let { lastCallEndedAtMs[stableKeyForPeer(it)] },
        )
    }

    private fun applyTerminationDecision(decision: InboundTerminationGate.GateDecision) {
        // Drop means the gate rejected the event, so the state machine is left untouched.
        when (decision) {
            is InboundTerminationGate.GateDecision.Drop -> return
            is InboundTerminationGate.GateDecision.Emit -> when (decision.outcome) {
                InboundTerminationGate.Outcome.REJECT_OUTGOING -> {
                    stateMachine.processEvent(CallStateMachine.CallEvent.CallRejected)
                }
                InboundTerminationGate.Outcome.REMOTE_HANGUP -> {
                    stateMachine.processEvent(CallStateMachine.CallEvent.RemoteHangup)
                }
            }
        }
    }

    /** Peer sent CALL_CONTROL; the label carries the action. */
    private fun handleCallControl(
        message: PeerJSServerMessage,
        inboundChannel: PeerJSInboundChannel = PeerJSInboundChannel.WS_RELAY,
    ) {
        val event = InboundTerminationGate.InboundTermination.CallControl(
            src = message.src,
            connectionId = message.payload?.connectionId,
            action = message.payload?.label ?: "unknown",
        )
        applyTerminationDecision(terminationGate.evaluate(event, currentTerminationSnapshot()))
    }

    /**
     * Sends CALL_CONTROL with [action] to the remote peer.
     */
    private suspend fun sendCallControl(action: String) {
        // Same peer preference as the snapshot. With neither ID set, nothing is sent and the
        // method returns after logging.
        val peerId = resolvedRemotePeerId ?: pendingCallerPeerId ?: run {
            Log.w(TAG, "sendCallControl($action) no remote peer ID — cannot notify")
            return
        }

        try {
            peerJSClient.sendCallControl(
                dstPeerId = peerId,
                action = action,
                connectionId = currentConnectionId,
            )
        } catch (e: CancellationException) {
            // Never swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // Send failures are only logged, so the caller's teardown still carries on.
            Log.w(TAG, "sendCallControl($action) failed: ${e.message}", e)
        }
    }

    private suspend fun notifyPeerIfCallerSideUnnotified(
        oldState: CallState,
        reason: CallStateMachine.DisconnectReason,
    ) {
        // Only "cancel" is ever sent here, and only when the check above passes.
        if (!shouldNotifyPeerOnDisconnect(oldState, reason)) return
        sendCallControl("cancel")
    }

    /**
     * Handle signaling error
     */
    private fun handleSignalingError(message: PeerJSServerMessage) {
        val errorMsg = message.payload?.msg ?: "Unknown error"
        Log.e(TAG, "Signaling error: $errorMsg")
        // With no active call there is nothing to fail, so the error is only logged.
        if (stateMachine.isCallActive()) {
            stateMachine.processEvent(CallStateMachine.CallEvent.Error(errorMsg))
        }
    }

    /**
     * Server reports an expired peer ID. Outgoing calls in setup retry once via
     * [retryCallAfterExpire]; [expireRetried] makes a second EXPIRE fail the call.
     * Incoming calls fail immediately.
     */
    private fun handleExpire(message: PeerJSServerMessage) {
        val expiredPeerId = message.src
        // Only the first 20 characters of the peer ID go to the log.
        Log.w(TAG, "EXPIRE received from server (src: ${expiredPeerId?.take(20)}...)")

        // EXPIRE only matters during active setup. Outside Connecting or Ringing it is ignored.
        if (!stateMachine.isCallActive()) return

        val currentState = stateMachine.state.value
        if (currentState !is CallState.Connecting && currentState !is CallState.Ringing) return

        val isOutgoing = when (currentState) {
            is CallState.Connecting -> currentState.isOutgoing
            is CallState.Ringing -> currentState.isOutgoing
            else -> false
        }

        // Incoming calls get no retry and fail at once.
        if (!isOutgoing) {
            Log.w(TAG, "EXPIRE received during incoming call — ignoring retry")
            stateMachine.processEvent(CallStateMachine.CallEvent.Error("Peer is unreachable"))
            return
        }

        // Only the first EXPIRE to flip this flag gets a retry; while it stays set, every later
        // EXPIRE falls through and fails the call.
        if (expireRetried.compareAndSet(false, true)) {
            val contactId = when (currentState) {
                is CallState.Connecting -> currentState.contactId
                is CallState.Ringing -> currentState.contactId
                else -> null
            }
            // A setup state with no contactId cannot be retried, so it falls through to failing
            // the call.
            if (contactId != null) {
                Log.w(TAG, "EXPIRE during call setup — retrying with fresh discovery")

                // The retry runs on the manager scope so this handler does not suspend. Any
                // non-cancellation failure becomes an Error event instead of leaving the call
                // stuck in setup.
                val newJob = scope.launch {
                    try {
                        retryCallAfterExpire(contactId)
                    } catch (e: CancellationException) {
                        // Never swallow coroutine cancellation.
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "EXPIRE retry failed", e)
                        stateMachine.processEvent(
                            CallStateMachine.CallEvent.Error("Peer is unreachable after retry"),
                        )
                    }
                }
                // Swap in the new retry job and cancel any earlier one, so at most one retry
                // coroutine is ever left running.
                expireRetryJob.getAndSet(newJob)?.cancel()
                return
            }
        }

        Log.w(TAG, "EXPIRE during call setup — peer unreachable, failing call")
        stateMachine.processEvent(CallStateMachine.CallEvent.Error("Peer is unreachable"))
    }
    companion object {
        private const val TAG = "CallManagerImpl"

        /**
         * True when the caller side should still send CALL_CONTROL after a REMOTE_HANGUP
         * disconnect: outgoing calls that have not already notified the peer.
         */
        internal fun shouldNotifyPeerOnDisconnect(oldState: CallState, reason: CallStateMachine.DisconnectReason): Boolean {
            // Example: Outgoing.Disconnecting with REMOTE_HANGUP gives false. Any other Outgoing
            // state with REMOTE_HANGUP gives true, and any other reason gives false.
            if (reason != CallStateMachine.DisconnectReason.REMOTE_HANGUP) return false
            if (oldState !is CallState.Outgoing) return false
            return oldState !is CallState.Outgoing.Disconnecting
        }
    }
}
