package com.cymevio.android.service.call

import android.content.Context
import android.os.SystemClock
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.CallQualityMonitor
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.WebRTCClient
import com.cymevio.android.service.webrtc.audio.RouteProposal
import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class CallManagerImpl @Inject constructor(
    // ═══════════════════════════════════════════════════════════════════════
    // Injected dependencies
    // ═══════════════════════════════════════════════════════════════════════
    private val context: Context,
    private val webRTCClient: WebRTCClient,
    private val audioManager: PRVCAudioManager,
    private val peerJSClient: PeerJSClient,
    private val stateMachine: CallStateMachine,
    private val iceRestartManager: IceRestartManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val incomingCallRinger: IncomingCallRinger,
    private val ringbackTonePlayer: RingbackTonePlayer,
    private val callQualityMonitor: CallQualityMonitor,
    private val callSetupTelemetry: CallSetupTelemetry,
    private val sessionTokens: CallSessionTokenStore
) : CallManager, WipeLifecycleListener {

    companion object {
        /**
         * Time ENDED is shown before the machine returns to Idle.
         */
        const val DISCONNECT_CLEANUP_DELAY_MS = 1_000L
    }

    @Volatile
    private var cachedPrivateKey: PrivateKey? = null

    /**
     * Scope for call lifecycle work (disconnect pipeline, ICE restart).
     */
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ═══════════════════════════════════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════════════════════════════════

    private val _callState = MutableStateFlow(CallState.IDLE)

    // @Volatile: read and written from different threads.
    @Volatile private var currentConnectionId: String? = null
    @Volatile private var currentRemoteAlias: String? = null
    @Volatile private var currentHasVideo: Boolean = false
    @Volatile private var iceRestartJob: Job? = null
    @Volatile private var iceDebounceJob: Job? = null
    @Volatile private var deferredSpeakerJob: Job? = null
    @Volatile private var pendingVideoStateJob: Job? = null
    @Volatile private var remoteVideoTrackJob: Job? = null
    @Volatile private var pendingCallerPeerId: String? = null
    @Volatile private var pendingOffer: String? = null
    @Volatile private var presenceMonitor: CallPresenceMonitor? = null
    @Volatile private var remoteSdpMid: String? = null
    @Volatile private var resolvedRemotePeerId: String? = null

    /**
     * Set once per call and cleared in handleDisconnect, so each call gets one expire retry.
     */
    private val expireRetried = AtomicBoolean(false)
    private val expireRetryJob = AtomicReference<Job?>(null)

    /**
     * Keyed by the monitor peer id and cleared when a call ends.
     */
    private val lastInboundAtMs = ConcurrentHashMap<String, Long>()
    /**
     * Keyed by stableKeyForPeer, holding elapsedRealtime values.
     */
    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()

    private fun updateCallStateFromMachine(machineState: CallStateMachine.CallState) {
        // Mute, speaker and remote-video flags carry over from the current value. Disconnected
        // keeps the last peer id and duration but clears mute and speaker.
        val newCallState = when (machineState) {
            is CallStateMachine.CallState.Idle -> CallState.IDLE
            is CallStateMachine.CallState.Connecting -> CallState(status = CallStatus.CONNECTING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, isVideoCall = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = 0)
            is CallStateMachine.CallState.Ringing -> CallState(status = CallStatus.RINGING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, isVideoCall = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = 0)
            is CallStateMachine.CallState.Connected -> {
                // Whole seconds, truncated: 61_900 ms since startTime gives 61.
                val duration = (System.currentTimeMillis() - machineState.startTime) / 1000
                CallState(status = CallStatus.IN_CALL, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, isVideoCall = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = duration, isRemoteVideoEnabled = _callState.value.isRemoteVideoEnabled)
            }
            is CallStateMachine.CallState.Reconnecting -> CallState(status = CallStatus.RECONNECTING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, isVideoCall = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = _callState.value.duration, isRemoteVideoEnabled = _callState.value.isRemoteVideoEnabled)
            is CallStateMachine.CallState.Disconnected -> CallState(status = CallStatus.ENDED, remotePeerId = _callState.value.remotePeerId, remoteAlias = currentRemoteAlias, isVideoCall = currentHasVideo, isMuted = false, isSpeakerOn = false, duration = _callState.value.duration)
        }
        _callState.value = newCallState
    }

    // ═══════════════════════════════════════════════════════════════════════
    // State Machine Transitions
    // ═══════════════════════════════════════════════════════════════════════

    private fun handleStateTransition(oldState: CallStateMachine.CallState, newState: CallStateMachine.CallState, event: CallStateMachine.CallEvent) {
        // Take the scope once, so the isActive check and the launch below use the same instance
        // even if the field is replaced meanwhile.
        val s = scope
        val callActive = newState is CallStateMachine.CallState.Connecting ||
            newState is CallStateMachine.CallState.Ringing ||
            newState is CallStateMachine.CallState.Connected ||
            newState is CallStateMachine.CallState.Reconnecting
        // Signalling keeps reconnecting only in Connecting, Ringing, Connected and Reconnecting.
        // Idle and Disconnected turn it off.
        peerJSClient.setKeepReconnectingForActiveCall(callActive)

        when (newState) {
            is CallStateMachine.CallState.Idle -> {}
            is CallStateMachine.CallState.Connecting -> {}
            is CallStateMachine.CallState.Ringing -> {}
            is CallStateMachine.CallState.Connected -> {
                ringbackTonePlayer.stop()
                callSetupTelemetry.finish()

                // The previous state picks the startup work. Only a call new to Connected starts
                // the timer, the monitoring and the key warm-up, so they run once per call.
                when (oldState) {
                    is CallStateMachine.CallState.Reconnecting -> {
                        // Recovered from reconnecting: re-register the
                        // network callback and re-apply encoder
                        // constraints.
                        registerNetworkSwitchCallback()
                        applyVideoEncoderConstraints()
                    }
                    is CallStateMachine.CallState.Connected -> {
                        // Already connected: nothing to start.
                    }
                    else -> {
                        // Brand-new call (Ringing → Connected or
                        // Connecting → Connected). Run the full startup
                        // path once.
                        startDurationTimer()
                        startQualityMonitoring()
                        registerNetworkSwitchCallback()
                        applyVideoEncoderConstraints()
                        warmCachedPrivateKey()
                        if (currentHasVideo) {
                            // Tell the peer local video is on.
                            sendVideoStateChangedWhenReady(true)
                        }
                    }
                }
            }
            is CallStateMachine.CallState.Disconnected -> {
                // Record when the call with this peer ended and retire its
                // session tokens.
                val peerForCleanup = resolvedRemotePeerId ?: pendingCallerPeerId
                // Uses the resolved peer id, else the pending caller id. With neither, no end time
                // is recorded and no tokens are retired.
                if (peerForCleanup != null) {
                    val key = stableKeyForPeer(peerForCleanup)
                    // elapsedRealtime is monotonic, so gaps stay right when the wall clock
                    // changes.
                    lastCallEndedAtMs[key] = SystemClock.elapsedRealtime()
                    sessionTokens.retireActive(peerForCleanup)
                    sessionTokens.clearOutbound(peerForCleanup)
                }
                val reason = newState.reason
                if (s.isActive) {
                    // The peer notice runs before handleDisconnect, which clears the pending offer
                    // and the peer id fields. A cancelled scope skips both steps.
                    s.launch {
                        notifyPeerIfCallerSideUnnotified(oldState, reason)
                        handleDisconnect(reason)
                    }
                }
            }
            is CallStateMachine.CallState.Reconnecting -> {
                // "Unknown" is shown when no alias is known.
                CallForegroundService.updateStatus(context, currentRemoteAlias ?: "Unknown", currentHasVideo, "Reconnecting...")
                if (s.isActive) {
                    // Cancels any earlier restart, so at most one restart job runs.
                    iceRestartJob?.cancel()
                    iceRestartJob = s.launch {
                        attemptIceRestart()
                    }
                }
            }
        }
    }

    /**
     * Tears down in order: timers, monitoring, ICE, presence, key, peer connection, audio, pending
     * jobs, then call fields.
     */
    private suspend fun handleDisconnect(reason: CallStateMachine.DisconnectReason) {
        iceDebounceJob?.cancel()
        iceDebounceJob = null
        // Stop ringtone, ringback and setup telemetry.
        incomingCallRinger.stop()
        ringbackTonePlayer.stop()
        callSetupTelemetry.cancel()
        // Read now, before the reset at the end of this function.
        val connectionId = stateMachine.getCurrentContactId()

        stopDurationTimer()
        callQualityMonitor.stop()
        stopIceCandidateForwarding()
        unregisterNetworkSwitchCallback()
        iceRestartJob?.cancel()
        iceRestartJob = null

        if (connectionId != null) {
            iceRestartManager.reset(connectionId)
        }

        // Read before step 11 clears the peer id fields.
        val monitorPeerId = remotePeerIdForMonitor()

        // 1. Stop presence monitor + clear inbound timestamp so next call starts clean
        if (monitorPeerId != null) {
            presenceMonitor?.stop(monitorPeerId)
            lastInboundAtMs.remove(monitorPeerId)
        }

        // 3. Drop the cached private key so it isn't reused between calls.
        cachedPrivateKey = null

        // 4. Detach the ICE connection callback, then close the WebRTC peer
        //    connection.
        webRTCClient.iceConnectionCallback = null
        webRTCClient.close()

        // 5-9. Audio teardown: end the call route, leave call mode, release
        //      audio focus, and take discovery out of call mode.
        audioManager.propose(RouteProposal.CallEnded)
        audioManager.callMode = false
        audioManager.releaseAudioFocus()
        peerDiscoveryService.callMode = false

        // 10. Cancel pending async work
        pendingVideoStateJob?.cancel()
        pendingVideoStateJob = null
        deferredSpeakerJob?.cancel()
        deferredSpeakerJob = null
        remoteVideoTrackJob?.cancel()
        remoteVideoTrackJob = null

        // 11. Reset all call state fields so the next call starts clean
        pendingOffer = null
        pendingCallerPeerId = null
        currentConnectionId = null
        currentRemoteAlias = null
        currentHasVideo = false
        resolvedRemotePeerId = null
        remoteSdpMid = null

        // 12. Cancel any pending expire retry and reset the retry flag for
        //    the next call.
        expireRetryJob.getAndSet(null)?.cancel()
        expireRetried.set(false)

        // ENDED stays visible for one second. The machine is reset only if it is still
        // Disconnected, so a call that started during the delay is kept.
        delay(DISCONNECT_CLEANUP_DELAY_MS)

        val currentState = stateMachine.state.value
        if (currentState is CallStateMachine.CallState.Disconnected) {
            stateMachine.reset()
        }
    }

}
