package com.cymevio.android.service.call

import android.os.SystemClock
import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSInboundChannel
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import org.webrtc.DataChannel

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val stateMachine: CallStateMachine,
    private val peerPresenceManager: PeerPresenceManager,
    private val callEndedAuth: CallEndedAuth,
    private val sessionTokens: CallSessionTokenStore,
) : CallManager, WipeLifecycleListener {
    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _callState = MutableStateFlow(CallState())

    override val remoteVideoTrack = webRTCClient.remoteVideoTrack

    // Collector that mirrors the WebRTC remote video track into the call state.
    @Volatile private var remoteVideoTrackJob: Job? = null

    // Pending send of a videoStateChanged message that waits for the DataChannel to open.
    @Volatile private var pendingVideoStateJob: Job? = null

    // Last time (elapsedRealtime) an inbound message was seen per peer.
    private val lastInboundAtMs = ConcurrentHashMap<String, Long>()

    // Incoming call state
    @Volatile
    private var pendingCallerPeerId: String? = null
    @Volatile
    private var resolvedRemotePeerId: String? = null

    private fun handleRemoteVideoStateChanged(enabled: Boolean) {
        val current = _callState.value
        _callState.value = current.copy(isRemoteVideoEnabled = enabled)
        if (enabled) {
            // Receiver tracks are rechecked only when the remote side reports video on.
            webRTCClient.checkAndExposeReceiverTracks()
        }
    }

    private fun recordInbound(peerId: String) {
        // Empty ids are ignored, so they never get a timestamp entry.
        if (peerId.isEmpty()) {
            return
        }
        lastInboundAtMs[peerId] = SystemClock.elapsedRealtime()
    }

    private fun sendKeepalivePing(peerId: String, seq: Long) {
        try {
            // Without a local peer id no ping is sent; send failures are logged, never thrown.
            val localPeerId = peerJSClient.currentPeerId ?: return
            val contents = JSONObject().apply {
                put("type", "callKeepalivePing")
                put("from", localPeerId)
                put("seq", seq)
            }
            // Same envelope as the other DataChannel messages: id, a JSON null username, and the
            // payload under contents.
            val wrapped = JSONObject().apply {
                put("id", localPeerId)
                put("username", JSONObject.NULL)
                put("contents", contents)
            }
            webRTCClient.sendDataChannelMessage(wrapped.toString())
        } catch (e: Exception) {
            // Only the first 8 characters of the peer id go into the log.
            Log.w("CallManagerImpl", "sendKeepalivePing(peer=${peerId.take(8)} seq=$seq) failed", e)
        }
    }

    private fun sendKeepalivePong(seq: Long) {
        try {
            val localPeerId = peerJSClient.currentPeerId ?: return
            val contents = JSONObject().apply {
                put("type", "callKeepalivePong")
                put("from", localPeerId)
                put("seq", seq)
            }
            val wrapped = JSONObject().apply {
                put("id", localPeerId)
                put("username", JSONObject.NULL)
                put("contents", contents)
            }
            webRTCClient.sendDataChannelMessage(wrapped.toString())
        } catch (e: Exception) {
            Log.w("CallManagerImpl", "sendKeepalivePong($seq) failed", e)
        }
    }

    /**
     * Decides whether an inbound call-ended message may end the call.
     * A message without an auth marker is only trusted over the DataChannel;
     * a message with a partial marker is always rejected; a full marker must
     * open with the local private key and match the peer's session token.
     */
    private suspend fun isCallEndedAuthorized(
        from: String,
        secret: String?,
        messageData: String?,
        inboundChannel: PeerJSInboundChannel,
    ): Boolean {
        val markerPresent = !secret.isNullOrEmpty() && !messageData.isNullOrEmpty()
        val markerLabel = when {
            markerPresent -> "present"
            secret.isNullOrEmpty() && messageData.isNullOrEmpty() -> "absent"
            else -> "partial"
        }
        // A marker with only one of secret and messageData set is refused outright, whatever
        // channel the message came on.
        if (markerLabel == "partial") {
            return false
        }
        // With no marker at all, the message is accepted only when it arrived over the
        // DataChannel.
        if (!markerPresent) {
            return inboundChannel == PeerJSInboundChannel.DATA_CHANNEL
        }
        // Without a local peer id or a cached private key the marker cannot be opened, so the
        // message is refused.
        val localPeerId = peerJSClient.currentPeerId ?: return false
        val privateKey = ensureCachedPrivateKey() ?: return false
        // Both values are non-empty here because markerPresent was true, so the non-null
        // assertions hold.
        return when (val result = callEndedAuth.open(secret!!, messageData!!, from, localPeerId, privateKey)) {
            is CallEndedAuth.AuthResult.Authenticated -> {
                // Opening the marker is not enough: its callId must also pass the session token
                // check, where only Reject refuses.
                when (sessionTokens.verifyTermination(from, result.callId)) {
                    is CallSessionTokenStore.Verdict.ActiveMatch,
                    is CallSessionTokenStore.Verdict.OutboundFallback -> true
                    is CallSessionTokenStore.Verdict.Reject -> false
                }
            }
            is CallEndedAuth.AuthResult.Rejected -> false
        }
    }

    private fun stampInboundActiveCallId(peerId: String, callId: String?, originTag: String) {
        // Only a valid callId becomes the peer's active token; a missing, empty or malformed one
        // clears it, so an older id never lingers.
        if (callId != null && CallEndedAuth.isValidCallId(callId)) {
            sessionTokens.setActive(peerId, callId)
        } else if (callId.isNullOrEmpty()) {
            sessionTokens.clearActive(peerId)
        } else {
            sessionTokens.clearActive(peerId)
        }
    }

    private fun isCallControlPeerInActiveCall(peerId: String): Boolean {
        if (peerId.isEmpty()) {
            return false
        }
        if (!stateMachine.isCallActive()) {
            return false
        }
        // The peer counts if it matches either the resolved remote id or the pending caller id, as
        // compared by CallPeerIdentity.samePeer.
        return sameCallPeer(peerId, resolvedRemotePeerId) || sameCallPeer(peerId, pendingCallerPeerId)
    }

    private fun sameCallPeer(a: String, b: String?): Boolean = CallPeerIdentity.samePeer(a, b)

    private fun currentPeerIdFor(offerPeerId: String) =
        CallPeerIdentity.resolveCurrentPeerId(offerPeerId) { instanceName ->
            peerPresenceManager.getOnlinePeerByInstanceName(instanceName)?.peerId
        }

    private fun sendVideoStateChanged(enabled: Boolean) {
        try {
            // Unlike the keepalives, this still sends when no local peer id is set, using
            // "unknown" as the sender.
            val localPeerId = peerJSClient.currentPeerId ?: "unknown"
            val contents = JSONObject().apply {
                put("type", "videoStateChanged")
                put("from", localPeerId)
                put("hasVideo", enabled)
            }
            val wrapped = JSONObject().apply {
                put("id", localPeerId)
                put("username", JSONObject.NULL)
                put("contents", contents)
            }
            webRTCClient.sendDataChannelMessage(wrapped.toString())
        } catch (e: Exception) {
            Log.w("CallManagerImpl", "Failed to send videoStateChanged", e)
        }
    }

    private fun startRemoteVideoTrackObserver() {
        // Cancelling the earlier collector keeps a single observer writing isRemoteVideoEnabled.
        remoteVideoTrackJob?.cancel()
        remoteVideoTrackJob = scope.launch {
            webRTCClient.remoteVideoTrack.collect { track ->
                _callState.value = _callState.value.copy(isRemoteVideoEnabled = track != null)
            }
        }
    }

    private fun sendVideoStateChangedWhenReady(enabled: Boolean) {
        // Cancelling first means that if the state flips while waiting, only the latest enabled
        // value is sent.
        pendingVideoStateJob?.cancel()
        if (webRTCClient.dataChannelState.value == DataChannel.State.OPEN) {
            sendVideoStateChanged(enabled)
            return
        }
        pendingVideoStateJob = scope.launch {
            // Waits up to 30000 ms (30 s) for OPEN; after that the change is dropped and only
            // logged.
            val opened = withTimeoutOrNull(30000L) {
                webRTCClient.dataChannelState.first { it == DataChannel.State.OPEN }
            }
            if (opened != null) {
                sendVideoStateChanged(enabled)
            } else {
                Log.w("CallManagerImpl", "Timed out waiting for DataChannel to open for video state change")
            }
        }
    }
}
