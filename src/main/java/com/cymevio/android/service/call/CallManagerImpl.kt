package com.cymevio.android.service.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.SystemClock
import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.domain.model.ContactCallAvailability
import com.cymevio.android.domain.model.PiPEligibility
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSInboundChannel
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.call.CallStateMachine.CallEvent
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.CallQualityMonitor
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCClient
import com.cymevio.android.service.webrtc.audio.AudioRoute
import com.cymevio.android.service.webrtc.audio.RouteProposal
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.PrivateKey
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * A singleton, so one instance holds the call state, timers and collector jobs for the whole
 * process.
 *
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
 *
 * Call lifecycle coordinator implementing [CallManager].
 *
 * Single owner of the per-call signaling, data-channel and ICE collectors and of the peer ids used
 * to route termination.
 */
@Singleton
class CallManagerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val webRTCClient: WebRTCClient,
    internal val audioManager: PRVCAudioManager,
    internal val peerJSClient: PeerJSClient,
    internal val peerIdGenerator: PeerIdGenerator,
    internal val stateMachine: CallStateMachine,
    private val glareHandler: GlareHandler,
    internal val iceRestartManager: IceRestartManager,
    internal val signalingDecryptor: SignalingDecryptor,
    internal val signalingEncryptor: SignalingEncryptor,
    private val signalingRouter: SignalingRouter,
    private val contactRepository: ContactRepository,
    private val peerPresenceManager: PeerPresenceManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val incomingCallRinger: IncomingCallRinger,
    private val ringbackTonePlayer: RingbackTonePlayer,
    private val callQualityMonitor: CallQualityMonitor,
    private val callSetupTelemetry: CallSetupTelemetry,
    internal val userPreferencesRepository: UserPreferencesRepository,
    internal val cryptoKeyProvider: CryptoKeyProvider,
    internal val callEndedAuth: CallEndedAuth,
    private val terminationGate: InboundTerminationGate,
    private val sessionTokens: CallSessionTokenStore,
) : CallManager, WipeLifecycleListener{

    companion object {
        private const val TAG = "CallManagerImpl"
        private const val ICE_DEBOUNCE_MS = 4000L
        private const val SIGNALING_WAIT_TIMEOUT_MS = 8000L
        /** Cooldown for network-switch ICE restarts to avoid thrashing on rapid network changes. */
        private const val NETWORK_SWITCH_ICE_COOLDOWN_MS = 5000L
        /** Grace window for replayed or stale call_ended/call_cancel/call_rejected. */
        private const val CALL_CONTROL_REPLAY_WINDOW_MS = 4_000L
        /** Max SDP blob size (bytes) accepted from signaling. */
        private const val MAX_SDP_LENGTH = 64 * 1024
        private const val ACTION_CANCEL = "cancel"
        private const val ACTION_REJECT = "reject"
        /**
         * Time ENDED is shown before the machine returns to Idle.
         */
        const val DISCONNECT_CLEANUP_DELAY_MS = 1_000L
        private const val RECENT_CALL_END_WINDOW_MS = 15_000L

        /**
         * Determines whether a disconnect should notify the remote peer via VoIP hangup.
         *
         * Cases:
         * - LOCAL_HANGUP / REMOTE_HANGUP / REJECTED → never (explicit user action)
         * - other reasons in Connecting → true; in Ringing → only for outgoing calls
         * - other reasons in Idle/Connected/Reconnecting/Disconnected → false
         */
        internal fun shouldNotifyPeerOnDisconnect(
            oldState: CallStateMachine.CallState,
            reason: CallStateMachine.DisconnectReason
        ): Boolean {
            // The inner when has no else. A new CallState subtype therefore fails to compile until
            // it is classified here.
            return when (reason) {
                CallStateMachine.DisconnectReason.LOCAL_HANGUP,
                CallStateMachine.DisconnectReason.REMOTE_HANGUP,
                CallStateMachine.DisconnectReason.REJECTED -> false

                else -> when (oldState) {
                    is CallStateMachine.CallState.Connecting -> true
                    is CallStateMachine.CallState.Ringing -> oldState.isOutgoing
                    is CallStateMachine.CallState.Idle,
                    is CallStateMachine.CallState.Connected,
                    is CallStateMachine.CallState.Reconnecting,
                    is CallStateMachine.CallState.Disconnected -> false
                }
            }
        }
    }

    /**
     * Volatile because the scope is a replaceable var, so a newly created scope is seen by every
     * thread that launches work after the swap.
     */
    @Volatile
    private var scope = createScope()

    /**
     * Starts at IDLE. StateFlow drops an update equal to its current value, so collectors only see
     * actual state changes.
     */
    internal val _callState = MutableStateFlow<CallState>(CallState.IDLE)
    override val callState: StateFlow<CallState> = _callState.asStateFlow()

    /**
     * With no replay and one extra slot that drops the oldest, emitting never suspends. A slow
     * collector only ever has the newest pending event waiting. An event emitted while nothing
     * collects is lost, not kept for later subscribers.
     */
    private val _incomingCallEvents = MutableSharedFlow<IncomingCallEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val incomingCallEvents: SharedFlow<IncomingCallEvent> = _incomingCallEvents.asSharedFlow()

    /**
     * Same buffering as incoming call events: emitting never suspends, the newest event replaces
     * an uncollected one, and nothing is replayed to late subscribers.
     */
    private val _unavailableCallEvents = MutableSharedFlow<UnavailableCallEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val unavailableCallEvents: SharedFlow<UnavailableCallEvent> =
        _unavailableCallEvents.asSharedFlow()

    /**
     * These delegate to the owning components' flows, so they always reflect the WebRTC client and
     * the quality monitor, with no copy held here.
     */
    override val localVideoTrack: StateFlow<VideoTrack?> = webRTCClient.localVideoTrack
    override val remoteVideoTrack: StateFlow<VideoTrack?> = webRTCClient.remoteVideoTrack
    override val connectionQuality: StateFlow<ConnectionQuality> = callQualityMonitor.connectionQuality

    /**
     * Long-lived parent scope for the eager `stateIn` below, so the PiP
     * eligibility producer outlives any single call.
     */
    private val managerScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )

    /** PiP eligibility derived from call state and connection quality, shared eagerly. */
    override val pipEligibility: StateFlow<PiPEligibility> =
        PiPEligibility.eligibilityFlow(callState, connectionQuality)
            .stateIn(
                scope = managerScope,
                started = SharingStarted.Eagerly,
                initialValue = PiPEligibility.INELIGIBLE,
            )

    /**
     * Each job is held in a volatile field so a cancel issued from another thread acts on the
     * latest job, not a stale one.
     */
    @Volatile private var signalingMessageCollectorJob: Job? = null
    @Volatile private var iceCandidateCollectorJob: Job? = null
    @Volatile private var dataChannelMessageCollectorJob: Job? = null
    @Volatile private var remoteVideoTrackJob: Job? = null
    @Volatile private var durationTimerJob: Job? = null
    @Volatile private var deferredSpeakerJob: Job? = null
    @Volatile private var iceDebounceJob: Job? = null
    @Volatile private var iceRestartJob: Job? = null

    @Volatile private var pendingCallerPeerId: String? = null
    @Volatile private var currentRemoteAlias: String? = null
    /** Timestamp of the last inbound message per peer. */
    private val lastInboundAtMs = ConcurrentHashMap<String, Long>()
    /** Timestamp of the last call_ended per peer. */
    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()
    /** Timestamp of the last network-switch-triggered ICE restart, for cooldown enforcement. */
    @Volatile internal var lastNetworkSwitchIceRestart = 0L

    /**
     * ConnectivityManager callback detecting network transitions
     * (WiFi → Cellular, Cellular → WiFi) during active calls.
     */
    @Volatile private var networkSwitchCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile internal var presenceMonitor: CallPresenceMonitor? = null

    // Cached private key; null until loaded.
    @Volatile private var cachedPrivateKey: PrivateKey? = null

    /** Serializes the private-key warm-up so concurrent callers don't double-fetch. */
    private val privateKeyWarmupMutex = Mutex()

    @Volatile private var callStartTime: Long = 0L
    @Volatile internal var currentConnectionId: String? = null
    @Volatile private var currentHasVideo: Boolean = false
    @Volatile private var pendingVideoStateJob: Job? = null
    @Volatile private var resolvedRemotePeerId: String? = null
    @Volatile private var pendingOffer: String? = null
    @Volatile private var remoteSdpMid: String? = null

    // Serializes renegotiation.
    private val renegotiationMutex = Mutex()

    private val expireRetried = AtomicBoolean(false)
    private val expireRetryJob = AtomicReference<Job?>(null)

    /**
     * This runs after every property above is initialized, so the flows, mutexes and job fields
     * already exist when the observers start.
     */
    init {
        audioManager.initialize(context)
        // The transition hook is registered before the observers start, so a transition raised
        // once they run cannot bypass handleStateTransition.
        stateMachine.onStateTransition = { oldState, newState, event ->
            handleStateTransition(oldState, newState, event)
        }
        startObservers()
    }

    /**
     * Peer ids that share the instance name extracted by peerIdGenerator reduce to one key. When
     * no instance name can be extracted, the whole peer id is the key.
     */
    private fun stableKeyForPeer(peerId: String): String =
        peerIdGenerator.extractInstanceName(peerId) ?: peerId

    private fun startObservers() {
        // Each handler below forwards one flow's values into this manager.
        val handleCallState = CallStateUpdater(this)
        val handleConnectionState = RtcConnectionStateHandler(this)
        val updateMuted = MuteStateUpdater(this)
        val updateSpeakerOn = SpeakerStateUpdater(this)
        scope.launch {
            // collectLatest cancels an unfinished handler when a newer state arrives.
            stateMachine.state.collectLatest { state -> handleCallState(state) }
        }

        scope.launch {
            webRTCClient.connectionState.collectLatest { state -> handleConnectionState(state) }
        }

        scope.launch {
            audioManager.isMuted.collectLatest { muted ->
                if (muted) {
                    // Muting always disables the local audio track. Unmuting re-enables it only
                    // while a call is active, so audio is never turned on outside a call.
                    webRTCClient.enableAudio(false)
                } else if (stateMachine.isCallActive()) {
                    webRTCClient.enableAudio(true)
                }
                updateMuted(muted)
            }
        }

        scope.launch {
            audioManager.isSpeakerOn.collectLatest { enabled ->
                updateSpeakerOn(enabled)
            }
        }

        scope.launch {
            // Plain collect lets every peer connection state be handled in order, with none
            // cancelled.
            peerJSClient.connectionState.collect(ConnectionStateReconnectWatcher(this@CallManagerImpl))
        }

        startSignalingMessageCollector()
        startDataChannelMessageCollector()
        scope.launch {
            webRTCClient.dataChannelState.collect(DataChannelStateObserver(this@CallManagerImpl))
        }
    }

    private fun warmCachedPrivateKey() {
        scope.launch(Dispatchers.IO) {
            ensureCachedPrivateKey()
        }
    }

    // Double-checked under the mutex so the key is loaded at most once.
    private suspend fun ensureCachedPrivateKey(): PrivateKey? {
        cachedPrivateKey?.let { return it }
        return privateKeyWarmupMutex.withLock {
            // Checked again inside the lock because another coroutine may have loaded the key
            // while this one waited.
            cachedPrivateKey?.let { return@withLock it }
            withContext(Dispatchers.IO) {
                // A null result is stored as null, so the fast path misses and the next call tries
                // to load again.
                loadCachedPrivateKey()
            }.also { cachedPrivateKey = it }
        }
    }

    /// Lazily build the presence monitor. Its pings go out through
    /// `sendKeepalivePing` and its reconnecting / death transitions are fed
    /// into `stateMachine.processEvent`.
    internal fun ensurePresenceMonitor(): CallPresenceMonitor {
        presenceMonitor?.let { return it }
        val monitor = CallPresenceMonitor(
            sender = object : CallPresenceMonitor.Sender {
                override fun sendPing(peerId: String, seq: Long) {
                    sendKeepalivePing(peerId, seq)
                }
                // Null when no inbound traffic has been recorded for this peer.
                override fun lastInboundAtMs(peerId: String): Long? = lastInboundAtMs[peerId]
            },
            delegate = object : CallPresenceMonitor.Delegate {
                override fun presenceMonitorDidEnterReconnectingFor(peerId: String) {
                    // Transition into Reconnecting.
                    if (stateMachine.isCallActive()) {
                        // Guarded so a stale monitor callback cannot push events into a call that
                        // has already ended.
                        stateMachine.processEvent(CallStateMachine.CallEvent.ConnectionFailed)
                    }
                }
                override fun presenceMonitorDidExitReconnectingFor(peerId: String) {
                    // ICE recovered before we declared death — drop back out of Reconnecting.
                    val connectedNow = webRTCClient.connectionState.value == RTCConnectionState.CONNECTED
                    // Exit from reconnecting is acted on only if ICE is connected and the machine
                    // is still in Reconnecting. Otherwise the event is dropped.
                    if (connectedNow && stateMachine.state.value is CallStateMachine.CallState.Reconnecting) {
                        stateMachine.processEvent(CallStateMachine.CallEvent.IceRestartSuccess)
                    }
                }
                override fun presenceMonitorDidDetectDeathFor(peerId: String) {
                    // Peer declared dead. Tear down.
                    if (stateMachine.isCallActive()) {
                        stateMachine.processEvent(CallStateMachine.CallEvent.RemoteHangup)
                    }
                }
            },
            parentScope = scope,
        )
        presenceMonitor = monitor
        // Prime the monitor with the current ICE state in case it's flipped
        // before this monitor was created.
        remotePeerIdForMonitor()?.let { peerId ->
            val connected = webRTCClient.connectionState.value == RTCConnectionState.CONNECTED
            monitor.iceDidChange(peerId, connected)
        }
        return monitor
    }

    /**
     * The resolved id wins over the pending caller id. Null when neither is known, and then the
     * new monitor is not primed.
     */
    internal fun remotePeerIdForMonitor(): String? =
        resolvedRemotePeerId ?: pendingCallerPeerId

    internal fun updateCallStateFromMachine(machineState: CallStateMachine.CallState) {
        // Mute, speaker and remote-video flags carry over from the current value. Disconnected
        // keeps the last peer id and duration but clears mute and speaker.
        val newCallState = when (machineState) {
            is CallStateMachine.CallState.Idle -> CallState.IDLE
            is CallStateMachine.CallState.Connecting -> CallState(status = CallStatus.CONNECTING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, hasVideo = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = 0)
            is CallStateMachine.CallState.Ringing -> CallState(status = CallStatus.RINGING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, hasVideo = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = 0)
            is CallStateMachine.CallState.Connected -> {
                // Whole seconds, truncated: 61_900 ms since startTime gives 61.
                val duration = (System.currentTimeMillis() - machineState.startTime) / 1000
                CallState(status = CallStatus.IN_CALL, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, hasVideo = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = duration, isRemoteVideoEnabled = _callState.value.isRemoteVideoEnabled)
            }
            is CallStateMachine.CallState.Reconnecting -> CallState(status = CallStatus.RECONNECTING, remotePeerId = machineState.contactId, remoteAlias = currentRemoteAlias, hasVideo = currentHasVideo, isMuted = _callState.value.isMuted, isSpeakerOn = _callState.value.isSpeakerOn, duration = _callState.value.duration, isRemoteVideoEnabled = _callState.value.isRemoteVideoEnabled)
            is CallStateMachine.CallState.Disconnected -> CallState(status = CallStatus.ENDED, remotePeerId = _callState.value.remotePeerId, remoteAlias = currentRemoteAlias, hasVideo = currentHasVideo, isMuted = false, isSpeakerOn = false, duration = _callState.value.duration)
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

        // 4. Close the WebRTC peer connection.
        webRTCClient.close()

        // 5-9. Audio teardown: end the call route, leave call mode, release
        //      audio focus, and take discovery out of call mode.
        audioManager.propose(RouteProposal.CallEnded)
        audioManager.setCallMode(false)
        audioManager.releaseAudioFocus()
        peerDiscoveryService.setCallMode(false)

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

    /**
     * Attempt ICE restart with backoff delays supplied by [IceRestartManager].
     *
     * - After 2 failed attempts: reconfigure as relay-only (TURN-only)
     * - After max attempts: transition to Error("ICE restart failed after max attempts")
     */
    private suspend fun attemptIceRestart() {
        // With no current contact there is no call to restart, so this returns without any event.
        val contactId = stateMachine.getCurrentContactId() ?: return

        // ICE restart cannot exchange SDP without a signaling channel. If
        // signaling is down, wait up to 30s for it to recover instead of
        // running the backoff against a send path that cannot succeed.
        if (!peerJSClient.isConnected()) {
            Log.w(TAG, "ICE restart deferred: signaling not connected (state=${peerJSClient.connectionState.value})")
            // withTimeoutOrNull yields null on timeout. first() returns as soon as CONNECTED is
            // observed, including a value already current.
            val signalingRecovered = withTimeoutOrNull(30_000L) {
                awaitSignalingRecovered()
            }
            if (signalingRecovered == null) {
                // Only report an error if the call is still stuck in
                // Reconnecting; the connection may have recovered on its own
                // while we were waiting.
                val currentState = stateMachine.state.value
                // The timeout counts as a failure only while the call is still Reconnecting.
                // Otherwise the call already left that state, and an Error event would override
                // the newer state.
                if (currentState !is CallStateMachine.CallState.Reconnecting) {
                    Log.i(TAG, "ICE restart wait expired but state already recovered (now=${currentState::class.simpleName}) — silent return")
                    return
                }
                Log.e(TAG, "ICE restart aborted: signaling did not recover within 30s")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("Signaling unavailable")
                )
                return
            }
            Log.i(TAG, "Signaling recovered, proceeding with ICE restart")
        }

        // The attempt is counted only after signaling is confirmed up. A 30s signaling wait that
        // times out never consumes a restart attempt. A null result means the attempt budget is
        // spent.
        val delayMs = iceRestartManager.onIceFailure(contactId)

        if (delayMs == null) {
            // Max attempts exceeded
            Log.e(TAG, "ICE restart max attempts exceeded")
            stateMachine.processEvent(
                CallStateMachine.CallEvent.Error("ICE restart failed after max attempts")
            )
            return
        }

        // Run a discovery tick before the backoff delay. A failure here is
        // only logged; the restart continues either way.
        try {
            peerDiscoveryService.discoverNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Discovery during ICE backoff failed", e)
        }

        delay(delayMs)

        // State could have transitioned during the delay (e.g. user cancelled).
        // Re-check before switching PeerConnection mode or sending ICE restart offer.
        if (stateMachine.state.value !is CallStateMachine.CallState.Reconnecting) {
            Log.i(TAG, "ICE restart aborted: state left Reconnecting during backoff (now=${stateMachine.state.value::class.simpleName})")
            return
        }

        // After 2 failed attempts, reconfigure as relay-only
        if (iceRestartManager.shouldFallbackToRelay(contactId)) {
            Log.i(TAG, "ICE relay fallback after 2 failed attempts")
            // This runs before the offer is created, so the restart offer is built under the
            // relay-only configuration.
            webRTCClient.reconfigureAsRelayOnly()
        }

        // Create new ICE restart offer
        try {
            val offer = webRTCClient.createIceRestartOffer()
            // Signal to the resolved remote peer ID, or the caller's peer ID;
            // fall back to contactId only when neither is known.
            val remotePeerIdForSignaling = resolvedRemotePeerId
                ?: pendingCallerPeerId
                ?: contactId
            // Encrypt ICE restart offer SDP for the recipient's public key
            val recipientPublicKey = peerIdGenerator.extractPublicKey(remotePeerIdForSignaling)
            // Without a key taken from the chosen peer ID, the offer cannot be encrypted, so the
            // call errors out instead of sending.
            if (recipientPublicKey == null) {
                Log.e(TAG, "ICE restart aborted: peer encryption key unavailable")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("ICE restart failed: peer encryption key unavailable")
                )
                return
            }
            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientPublicKey)
            // A null result aborts the restart, so the offer SDP is never sent unencrypted.
            if (encrypted == null) {
                Log.e(TAG, "ICE restart offer SDP encryption failed — aborting to prevent plaintext leak")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("ICE restart failed: SDP encryption error")
                )
                return
            }

            val encryptedSdp = encrypted.encryptedData
            val encryptedMessage = encrypted.encryptedKey
            // The connection ID is created once and stored, so later restarts for the same call
            // send the same ID.
            val connectionId = currentConnectionId ?: java.util.UUID.randomUUID().toString()
                .also { currentConnectionId = it }
            // The active call ID for this peer is preferred, then the outbound one.
            val callId = sessionTokens.activeCallId(remotePeerIdForSignaling)
                ?: sessionTokens.outboundCallId(remotePeerIdForSignaling)
            peerJSClient.sendOffer(
                destinationPeerId = remotePeerIdForSignaling,
                sdp = encryptedSdp,
                connectionId = connectionId,
                connectionType = "media",
                msg = encryptedMessage,
                hasVideo = currentHasVideo,
                callId = callId,
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "ICE restart failed", e)
            stateMachine.processEvent(
                CallStateMachine.CallEvent.Error("ICE restart failed: ${e.message}")
            )
        }
    }

    // --- Public API ---

    @Throws(CallException::class)
    override suspend fun initiateOutgoingCall(contactId: String, hasVideo: Boolean) {
        // Only the first 8 characters of the contact ID reach the log.
        Log.i(TAG, "Initiating outgoing call to: ${contactId.take(8)}..., hasVideo: $hasVideo")
        startOutgoingCall(contactId, hasVideo)
    }

    /**
     * Defense-in-depth gate that refuses an outgoing call unless the target
     * contact is mutually verified and currently reachable.
     *
     * Returns `true` if the call must be refused, `false` if it may proceed.
     * On refusal, enqueues an [UnavailableCallEvent] describing the reason.
     */
    private suspend fun gateRefusesOutgoingCall(contactId: String): Boolean {
        // Any lookup failure refuses the call and is reported as UNKNOWN. Cancellation is rethrown
        // so the caller's scope can still stop this coroutine.
        val contact = try {
            contactRepository.getContact(contactId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact lookup error " +
                    "${e.javaClass.simpleName} for ${contactId.take(8)}...",
                e
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNKNOWN)
            )
            return true
        }
        if (contact == null) {
            // Contact unknown to this device: reported as UNKNOWN rather than UNVERIFIED.
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact not found ${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNKNOWN)
            )
            return true
        }
        val availability = ContactCallAvailability.from(contact)
        if (!availability.callsEnabled) {
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact not mutually verified " +
                    "${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNVERIFIED)
            )
            return true
        }
        // Verification is checked before reachability. A contact that is both unverified and
        // offline is therefore reported as UNVERIFIED, not OFFLINE.
        if (availability.shouldToastOnTap) {
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact offline ${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.OFFLINE)
            )
            return true
        }
        return false
    }

    /**
     * Runs outgoing call setup: discovery, peer identity check, state transition, WebRTC and audio
     * setup, and the encrypted offer.
     */
    override suspend fun startOutgoingCall(contactId: String, hasVideo: Boolean) {
        // A call already in progress is left untouched; the new attempt is refused before any
        // per-call field is written.
        if (stateMachine.isCallActive()) {
            throw CallException("Cannot start call: invalid state ${stateMachine.state.value}")
        }
        try {
            Log.i(TAG, "Starting outgoing call to: ${contactId.take(8)}..., hasVideo: $hasVideo")
            // A refused call returns here before telemetry begins, so no telemetry is started for
            // it.
            if (gateRefusesOutgoingCall(contactId)) return
            callSetupTelemetry.begin()
            iceRestartManager.reset(contactId)  // Clean restart state for fresh call

            // Store call type
            currentHasVideo = hasVideo

            // The contact may be missing, which leaves the alias null.
            val contact = contactRepository.getContact(contactId)
            currentRemoteAlias = contact?.displayName

            // Reset the per-call expire+retry capability so a fresh call gets a new attempt.
            expireRetried.set(false)

            // Refresh discovery before resolving the peer ID; on failure, fall back to cached data.
            try {
                android.util.Log.d(TAG, "Pre-call discoverNow() starting")
                peerDiscoveryService.discoverNow()
                android.util.Log.d(TAG, "Pre-call discoverNow() completed")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the generic handler below cannot treat it as a
                // discovery failure.
                throw e
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Pre-call discovery failed, proceeding with cached data", e)
            }

            android.util.Log.d(TAG, "Resolving peer ID for contact: ${contactId.take(8)}...")
            val remotePeerId = resolveRemotePeerId(contactId)
            android.util.Log.d(TAG, "Resolved peer ID: ${remotePeerId?.take(8) ?: "NULL"}")

            if (remotePeerId == null) {
                throw CallException("Cannot resolve peer ID for contact: $contactId")
            }

            // Validate that the resolved peer ID's instanceName matches the one stored
            // for this contact; abort before sending a signaling offer on a mismatch.
            val storedInstanceName = contactRepository.getContact(contactId)?.instanceName
            // The check runs only when the contact has a stored instanceName and one can be
            // extracted from the resolved ID; otherwise the call proceeds unchecked.
            if (storedInstanceName != null) {
                val resolvedInstanceName = peerIdGenerator.extractInstanceName(remotePeerId)
                if (resolvedInstanceName != null && resolvedInstanceName != storedInstanceName) {
                    android.util.Log.w(TAG, "SECURITY: Peer instanceName mismatch — " +
                        "expected=${storedInstanceName.take(8)}... got=${resolvedInstanceName.take(8)}...")
                    throw CallException("Peer identity validation failed")
                }
            }
            // Set only after the identity check passes; the catch block uses it to clear the
            // outbound session token.
            resolvedRemotePeerId = remotePeerId

            // InitiateCall carries no connectionId; the UUID is generated only after
            // processEvent() succeeds.
            val success = stateMachine.processEvent(
                CallStateMachine.CallEvent.InitiateCall(contactId = contactId)
            )
            if (!success) {
                throw CallException("Cannot start call: invalid state ${stateMachine.state.value}")
            }

            // Generated only after the state machine accepts InitiateCall, so a refused transition
            // leaves the previous connection ID untouched.
            currentConnectionId = java.util.UUID.randomUUID().toString()
            android.util.Log.d(TAG, "State transitioned to CONNECTING, connectionId=${currentConnectionId?.take(8)}")

            // Register the outbound session token for this peer.
            val sessionCallId = callEndedAuth.generateCallId()
            sessionTokens.setOutbound(remotePeerId, sessionCallId)

            // Checked before WebRTC is initialized and audio focus is taken, so a failure here
            // happens before those resources are set up.
            requireSignalingConnected()
            // first() reads the preference's current value once; a later change does not affect
            // this call.
            val forceRelay = userPreferencesRepository.forceRelayOnly.first()
            webRTCClient.initialize(context, hasVideo = hasVideo, relayOnly = forceRelay)
            callSetupTelemetry.mark("webrtc_initialized")

            // Set up ICE connection callback
            setupIceConnectionCallback()

            // Set up ICE candidate forwarding
            startIceCandidateForwarding(remotePeerId)

            // Set up remote video track observer
            startRemoteVideoTrackObserver()

            // Audio focus, call mode, route proposal and ringback.
            audioManager.requestAudioFocus()
            audioManager.setCallMode(true)
            audioManager.propose(RouteProposal.CallStarted(hasVideo = hasVideo))
            ringbackTonePlayer.start()

            // Put peer discovery into call mode.
            peerDiscoveryService.setCallMode(true)

            // Video sync is enabled only when the call has video.
            webRTCClient.enableVideoSync(hasVideo)  // sync only for video calls
            webRTCClient.enableAudio(true)

            // Create and send SDP offer
            val offer = webRTCClient.createOffer()

            callSetupTelemetry.mark("sdp_offer_created")

            // Encrypt offer SDP using the recipient's public key (extracted from peerId)
            val recipientPublicKey = peerIdGenerator.extractPublicKey(remotePeerId)
                ?: throw CallException("Call aborted: peer encryption key unavailable")
            // A null result aborts the call, so the offer is never sent unencrypted.
            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientPublicKey)
                ?: throw CallException("Call aborted: offer SDP encryption failed")
            // The encrypted payload goes in the sdp field and the encrypted key in the
            // encryptedSdp field.
            val offerSdp = encrypted.encryptedData
            val offerMsg = encrypted.encryptedKey

            // Send offer via PeerJS (with connection ID and call type)
            peerJSClient.sendOffer(
                destinationPeerId = remotePeerId,
                sdp = offerSdp,
                connectionId = currentConnectionId
                    ?: java.util.UUID.randomUUID().toString().also { currentConnectionId = it },
                connectionType = "media",
                msg = offerMsg,
                hasVideo = currentHasVideo,       // Tell receiver if this is a video call
                callId = sessionCallId,
            )

            callSetupTelemetry.mark("sdp_offer_sent")

        } catch (e: kotlinx.coroutines.CancellationException) {
            // A cancelled call setup is rethrown, not converted into a call error.
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to start outgoing call", e)
            callSetupTelemetry.cancel()
            // Clear the outbound session token of the failed call.
            resolvedRemotePeerId?.let(sessionTokens::clearOutbound)
            resolvedRemotePeerId = null
            // Clear call context before the state machine error
            stateMachine.processEvent(CallStateMachine.CallEvent.Error(e.message ?: "Unknown error"))
            throw CallException("Failed to start call", e)
        }
    }

    override suspend fun acceptIncomingCall(hasVideo: Boolean) {
        // The ringer is stopped before any check, so it goes silent even when accepting fails.
        incomingCallRinger.stop()
        try {
            val machineState = stateMachine.state.value
            // Accepting is only valid from Ringing. Any other state fails through the Error path
            // below.
            if (machineState !is CallStateMachine.CallState.Ringing) {
                throw CallException("No incoming call to accept: current state is $machineState")
            }

            val callerPeerId = pendingCallerPeerId ?: throw CallException("No caller peer ID available")
            val targetPeerId = currentPeerIdFor(callerPeerId)
            val offer = pendingOffer ?: throw CallException("No pending offer available")
            val connectionId = currentConnectionId ?: throw CallException("No connection ID available")

            currentHasVideo = hasVideo

            requireSignalingConnected()

            audioManager.forceResetMode()
            audioManager.requestAudioFocus()
            audioManager.setCallMode(true)
            audioManager.propose(RouteProposal.CallStarted(hasVideo))

            peerDiscoveryService.setCallMode(true)

            val forceRelayOnly = userPreferencesRepository.forceRelayOnly.first()
            webRTCClient.initialize(context, isAnswerer = true, hasVideo = hasVideo, relayOnly = forceRelayOnly)

            setupIceConnectionCallback()
            startIceCandidateForwarding(targetPeerId)
            startRemoteVideoTrackObserver()

            // Arm the video gate before createAnswer.
            webRTCClient.enableVideoSync(hasVideo)

            webRTCClient.enableAudio(true)

            val remoteDescription = SessionDescription(SessionDescription.Type.OFFER, offer)
            val answer = webRTCClient.createAnswer(remoteDescription, hasVideo)

            acceptIncomingCallLoop()

            // Without the peer's key the call is aborted and no answer is sent.
            val encryptionKey = peerIdGenerator.extractPublicKey(targetPeerId)
                ?: throw CallException("Call aborted: peer encryption key unavailable")

            val encryptedAnswer = signalingEncryptor.encryptSdp(answer.description, encryptionKey)
                ?: throw CallException("Call aborted: answer SDP encryption failed")

            peerJSClient.sendAnswer(
                targetPeerId,
                encryptedAnswer.encryptedData,
                connectionId,
                connectionType = "media",
                msg = encryptedAnswer.encryptedKey,
                callId = sessionTokens.activeCallId(targetPeerId)
            )

            stateMachine.processEvent(CallStateMachine.CallEvent.CallAccepted)

            // The offer is cleared only after the answer is sent and the event processed. A failed
            // accept leaves it in place.
            pendingOffer = null

            if (hasVideo) {
                // Cancel any earlier loop so only one re-apply job runs at a time.
                deferredSpeakerJob?.cancel()
                deferredSpeakerJob = scope.launch {
                    // Re-applies the loudspeaker every 250 ms for at most 48 ticks (48 × 250 ms =
                    // 12 s), but only while the state is Connecting. The loop ends the first time
                    // it finds any other state.
                    repeat(48) {
                        delay(250L)
                        if (stateMachine.state.value is CallStateMachine.CallState.Connecting) {
                            try {
                                audioManager.propose(RouteProposal.UserTapped(AudioRoute.SPEAKER))
                            } catch (e: Exception) {
                                Log.w(TAG, "Deferred loudspeaker re-apply failed", e)
                            }
                        } else {
                            return@launch
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including the checks above, moves the state machine to Error
            // before the wrapped exception is rethrown.
            Log.e(TAG, "Failed to accept incoming call", e)
            stateMachine.processEvent(CallStateMachine.CallEvent.Error(e.message ?: "Unknown error"))
            throw CallException("Failed to accept call", e)
        }
    }

    override suspend fun declineIncomingCall() {
        // The ringer stops in every state. Only a Ringing machine also sends "reject" and moves
        // on.
        incomingCallRinger.stop()
        val currentMachineState = stateMachine.state.value
        if (currentMachineState is CallStateMachine.CallState.Ringing) {
            // A decline is signalled as "reject", not "cancel".
            sendCallControl("reject")
            stateMachine.processEvent(CallStateMachine.CallEvent.LocalHangup)
        }
    }

    override suspend fun endCall() {
        // With no active call, nothing is sent and no end timestamp is recorded, so repeated calls
        // are harmless.
        if (!stateMachine.isCallActive()) {
            Log.w(TAG, "endCall() called but no active call (state=${stateMachine.state.value}), ignoring")
            return
        }
        val currentMachineState = stateMachine.state.value
        if (currentMachineState is CallStateMachine.CallState.Ringing ||
            currentMachineState is CallStateMachine.CallState.Connecting ||
            currentMachineState is CallStateMachine.CallState.Reconnecting
        ) {
            // Before the call is connected, ending sends a "cancel" control message. The
            // DataChannel end notice is only sent from the remaining active states.
            sendCallControl("cancel")
        } else {
            try {
                // Seal the secret with the session call id and ship it through the
                // DataChannel as a `contents` object.
                val myId = peerJSClient.currentPeerId ?: "unknown"
                // The resolved remote id takes precedence over the id stored when the call came
                // in.
                val target = resolvedRemotePeerId ?: pendingCallerPeerId

                val contents = JSONObject().apply {
                    put("type", "nativeCallEnded")
                    put("from", myId)
                    // Attach an authenticated sealed secret only if we know the recipient's
                    // public key AND have a session call id. Otherwise fall back to the
                    // legacy unauthenticated form.
                    if (target != null) {
                        val recipientPublicKeyHex = peerIdGenerator.extractPublicKey(target)
                        if (recipientPublicKeyHex != null) {
                            // The active session's call id is preferred over the outbound one.
                            val activeCallId = sessionTokens.activeCallId(target)
                            val outboundCallId = sessionTokens.outboundCallId(target)
                            val callId = activeCallId ?: outboundCallId
                            // callIdSource only feeds the log line below.
                            val callIdSource = when {
                                activeCallId != null -> "active"
                                outboundCallId != null -> "outbound"
                                else -> "none"
                            }
                            // A null call id yields a null seal, which drops to the legacy form.
                            // Sealing runs on Dispatchers.Default, off the caller's thread.
                            val sealed = callId?.let {
                                withContext(Dispatchers.Default) {
                                    sealCallEnded(myId, target, recipientPublicKeyHex, it)
                                }
                            }
                            if (sealed != null) {
                                put("secret", sealed.encryptedSecret)
                                put("messageData", sealed.encryptedMarker)
                            } else {
                                // Only the first 6 characters of the call id are logged.
                                Log.w(TAG, "endCall() seal unavailable (sessionCallId=${callId?.take(6) ?: "null"}, src=$callIdSource) — sending legacy unauthenticated form")
                            }
                        } else {
                            Log.w(TAG, "endCall() recipient public key unavailable — sending legacy unauthenticated form")
                        }
                    }
                }

                val payload = JSONObject().apply {
                    put("id", myId)
                    put("username", JSONObject.NULL)
                    put("contents", contents)
                }

                contents.has("secret") && contents.has("messageData")
                webRTCClient.sendDataChannelMessage(payload.toString())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "endCall() DataChannel send failed", e)
            }
        }
        val target = resolvedRemotePeerId ?: pendingCallerPeerId
        if (target != null) {
            // Elapsed realtime is recorded, so wall-clock changes do not shift it. It is written
            // before LocalHangup so it exists once the machine leaves the call.
            lastCallEndedAtMs[stableKeyForPeer(target)] = SystemClock.elapsedRealtime()
        }
        stateMachine.processEvent(CallStateMachine.CallEvent.LocalHangup)
    }

    override fun toggleMute() {
        val currentMutedState = _callState.value.isMuted
        audioManager.setMuted(!currentMutedState)
        // enableAudio gets the old muted flag, so unmuting (was true) enables the track and muting
        // (was false) disables it. The isMuted value in _callState is not changed here.
        webRTCClient.enableAudio(currentMutedState)
    }

    override fun toggleSpeaker() {
        val currentSpeakerState = _callState.value.isSpeakerOn
        // The tap proposes the opposite route to the audio manager.
        val newRoute = if (currentSpeakerState) {
            com.cymevio.android.service.webrtc.audio.AudioRoute.EARPIECE
        } else {
            com.cymevio.android.service.webrtc.audio.AudioRoute.SPEAKER
        }
        audioManager.propose(com.cymevio.android.service.webrtc.audio.RouteProposal.UserTapped(newRoute))
    }

    override fun toggleVideo() {
        val currentState = _callState.value
        val newVideoState = !currentState.hasVideo
        webRTCClient.enableVideo(newVideoState)
        currentHasVideo = newVideoState
        _callState.value = currentState.copy(hasVideo = newVideoState)
        // Route and encoder adjustments apply only when video is turned on, not when it is turned
        // off.
        if (newVideoState) {
            audioManager.propose(com.cymevio.android.service.webrtc.audio.RouteProposal.VideoBecameActive)
        }
        // Send videoState control message to remote peer (enabled vs disabled) AND
        // renegotiate so the new transceiver direction is negotiated.
        sendVideoStateChanged(newVideoState)
        triggerVideoRenegotiation(newVideoState)
        if (newVideoState) {
            applyVideoEncoderConstraints()
        }
    }

    override fun switchCamera() {
        webRTCClient.switchCamera()
    }

    override fun handleIncomingCall(
        fromPeerId: String,
        hasVideo: Boolean,
        callerAlias: String?
    ) {
        // The pending caller fields are left untouched when a second call is ignored.
        if (stateMachine.isCallActive()) {
            Log.w(TAG, "Already in a call, ignoring incoming call")
            return
        }

        // Store for later accept
        currentHasVideo = hasVideo
        currentRemoteAlias = callerAlias
        pendingCallerPeerId = fromPeerId  // Full PeerJS ID for WebRTC connections

            // Reflect the offered video immediately so the incoming-call UI can render it.
            if (hasVideo) {
                _callState.update { it.copy(hasVideo = true) }
            }

        // Continue async lookup in background to get contact details
        scope.launch {
            val senderHashRaw = peerIdGenerator.extractUserHash(fromPeerId)
            // Lookup by name hash is tried first. The instance name is only used when that finds
            // no contact.
            val senderHash = senderHashRaw?.uppercase()
            val instanceId = peerIdGenerator.extractInstanceName(fromPeerId)

            var contact = when {
                senderHash != null -> contactRepository.getContactByNameHash(senderHash)
                else -> null
            }

            if (contact == null && instanceId != null) {
                contact = contactRepository.getContactByInstanceName(instanceId)
            }

            // The identifier falls back from contact id to uppercased sender hash to the raw peer
            // id. The display name falls back from contact name to caller alias to "Unknown".
            val contactIdentifier = contact?.id ?: senderHash ?: fromPeerId
            val displayName = contact?.displayName ?: callerAlias ?: "Unknown"
            currentRemoteAlias = displayName

            // Start a fresh ICE-restart attempt series for this call.
            iceRestartManager.reset(contactIdentifier)

            val transitionSuccess = stateMachine.processEvent(
                CallStateMachine.CallEvent.ReceiveCall(contactIdentifier)
            )
            // If the machine rejects ReceiveCall, nothing rings and no event is emitted, but the
            // pending fields stay set.
            if (!transitionSuccess) {
                Log.e(TAG, "Failed to transition to RINGING state for incoming call")
                return@launch
            }

            // Start ringing after state machine transition
            incomingCallRinger.start()

            val event = IncomingCallEvent(
                contactId = contactIdentifier,
                contactName = displayName,
                hasVideo = hasVideo
            )
            // With replay 0, an event emitted while nobody is collecting is dropped. The single
            // extra buffer slot lets one event wait for a slow collector without suspending.
            _incomingCallEvents.emit(event)

            Log.i(TAG, "Incoming call event emitted for contact: ${contactIdentifier.take(8)}...")
        }
    }

    private fun setupIceConnectionCallback() {
        webRTCClient.setIceConnectionCallback(object : WebRTCClient.IceConnectionCallback {
            override fun onIceConnectionFailed(state: RTCConnectionState) {
                // Only logged here. Escalation for a failed connection goes through the FAILED
                // branch of handleConnectionStateChange.
                Log.w(TAG, "ICE connection callback: $state")
            }

            override fun onIceConnectionRestored() {
                Log.i(TAG, "ICE connection restored")
                val contactId = stateMachine.getCurrentContactId()
                if (contactId != null) {
                    iceRestartManager.onIceRestartSuccess(contactId)
                }
                scope.launch {
                    // IceRestartSuccess is sent only while Reconnecting, so a restore reported in
                    // any other state does not change the call state.
                    if (stateMachine.state.value is CallStateMachine.CallState.Reconnecting) {
                        IceConnectionRestoredHandler(this@CallManagerImpl).execute()
                    }
                }
            }
        })
    }

    internal fun handleConnectionStateChange(state: RTCConnectionState) {
        val peerId = remotePeerIdForMonitor()
        if (peerId != null) {
            // Any state other than CONNECTED is reported to the monitor as not connected,
            // including DISCONNECTED during the debounce window.
            presenceMonitor?.iceDidChange(
                peerId = peerId,
                connectedNow = state == RTCConnectionState.CONNECTED
            )
        }
        when (state) {
            RTCConnectionState.CONNECTED -> {
                // Cancels a pending DISCONNECTED debounce so a recovered drop never escalates to
                // reconnecting.
                iceDebounceJob?.cancel()
                iceDebounceJob = null
                callSetupTelemetry.mark("ice_connected")
                // ICE connected — clear the last-call-ended entry for this peer.
                val connectedPeerId = remotePeerIdForMonitor()
                if (connectedPeerId != null) lastCallEndedAtMs.remove(stableKeyForPeer(connectedPeerId))
                // Connecting and Ringing both become accepted on the first ICE connection. In
                // other states, apart from Reconnecting, no event is sent.
                when (stateMachine.state.value) {
                    is CallStateMachine.CallState.Connecting,
                    is CallStateMachine.CallState.Ringing -> {
                        stateMachine.processEvent(CallEvent.CallAccepted)
                    }
                    is CallStateMachine.CallState.Reconnecting -> {
                        val contactId = stateMachine.getCurrentContactId()
                        if (contactId != null) {
                            iceRestartManager.onIceRestartSuccess(contactId)
                        }
                        stateMachine.processEvent(CallEvent.IceRestartSuccess)
                    }
                    else -> {}
                }
            }
            // Only a connected call is debounced. If ICE comes back within 4 s, the CONNECTED
            // branch cancels this job and no ConnectionFailed is sent. The state is re-checked
            // after the delay in case the call ended or moved on meanwhile.
            RTCConnectionState.DISCONNECTED -> {
                if (stateMachine.isConnected()) {
                    // Wait 4 s before escalating to reconnecting; a short ICE drop
                    // may recover on its own in the meantime.
                    iceDebounceJob?.cancel()
                    iceDebounceJob = scope.launch {
                        delay(ICE_DEBOUNCE_MS)
                        if (stateMachine.isConnected()) {
                            Log.i(TAG, "ICE debounce elapsed (4000ms) — transitioning to RECONNECTING")
                            stateMachine.processEvent(CallEvent.ConnectionFailed)
                        }
                    }
                }
            }
            // FAILED skips the debounce: any pending timer is dropped and the failure is reported
            // at once.
            RTCConnectionState.FAILED -> {
                iceDebounceJob?.cancel()
                iceDebounceJob = null
                stateMachine.processEvent(CallEvent.ConnectionFailed)
            }
            else -> {}
        }
    }

    private fun startDurationTimer() {
        // Uses the state machine's own start time so the shown duration matches it. Wall-clock now
        // is the fallback when the state is not Connected.
        callStartTime = (stateMachine.state.value as? CallStateMachine.CallState.Connected)?.startTime
            ?: System.currentTimeMillis()

        // Any earlier timer is cancelled so only one loop writes the duration.
        durationTimerJob?.cancel()
        durationTimerJob = scope.launch {
            while (isActive) {
                // Whole seconds, truncated: 65_400 ms elapsed shows as 65.
                val duration = (System.currentTimeMillis() - callStartTime) / 1000
                _callState.update { it.copy(duration = duration) }
                delay(1000)
            }
        }
    }

    private fun stopDurationTimer() {
        durationTimerJob?.cancel()
        durationTimerJob = null
    }

    private fun startQualityMonitoring() {
        callQualityMonitor.start(webRTCClient, scope)
    }

    private suspend fun resolveRemotePeerId(contactId: String): String? {
        val contact = contactRepository.getContact(contactId)
        // A missing contact or a contact without a nameHash yields null, so no lookup by instance
        // name is tried.
        if (contact == null) {
            // Only the first 8 characters of ids and hashes are logged.
            Log.e(TAG, "Contact not found: ${contactId.take(8)}...")
            return null
        }
        val nameHash = contact.nameHash
        if (nameHash == null) {
            Log.e(TAG, "Contact has no nameHash: ${contactId.take(8)}...")
            return null
        }

        Log.d(
            TAG,
            "resolveRemotePeerId: contactId=${contactId.take(8)} nameHash=${nameHash.take(8)} instanceName=${contact.instanceName?.take(8)}"
        )

        val discoveredPeer = peerDiscoveryService.getDiscoveredPeerInternal(nameHash)
        Log.d(TAG, "resolveRemotePeerId: discovery by nameHash=${nameHash.take(8)} result=${discoveredPeer?.peerId?.take(8)}")
        if (discoveredPeer != null) {
            val presencePeer = peerPresenceManager.getOnlinePeer(nameHash)
            // When discovery and presence disagree on the peer id for the same nameHash, the
            // presence entry wins; discovery's id is returned only when presence has no entry or
            // agrees.
            if (presencePeer != null && presencePeer.peerId != discoveredPeer.peerId) {
                Log.w(
                    TAG,
                    "resolveRemotePeerId: discovery/presence mismatch — preferring presence=${presencePeer.peerId.take(8)} over discovery=${discoveredPeer.peerId.take(8)}"
                )
                return presencePeer.peerId
            }
            return discoveredPeer.peerId
        }

        // Lookup order after that: discovery by instance name, then presence by nameHash, then
        // presence by instance name. The first hit is returned.
        contact.instanceName?.let {
            val byInstance = peerDiscoveryService.getDiscoveredPeerByInstanceName(it)
            if (byInstance != null) return byInstance.peerId
        }

        val onlineByNameHash = peerPresenceManager.getOnlinePeer(nameHash)
        if (onlineByNameHash != null) {
            return onlineByNameHash.peerId
        }

        contact.instanceName?.let { instanceName ->
            val onlineByInstanceName = peerPresenceManager.getOnlinePeerByInstanceName(instanceName)
            if (onlineByInstanceName != null) {
                return onlineByInstanceName.peerId
            }
        }

        Log.w(TAG, "Contact not online - cannot initiate call: ${contactId.take(8)}...")
        return null
    }

    private suspend fun requireSignalingConnected() {
        // Returns at once when already connected. Otherwise it asks for a reconnect, then waits
        // for presence to report Connected.
        if (peerJSClient.isConnected()) return

        Log.w(TAG, "Signaling not connected — waiting up to ${SIGNALING_WAIT_TIMEOUT_MS}ms for reconnect")
        peerJSClient.ensureConnected()
        val recovered = withTimeoutOrNull(SIGNALING_WAIT_TIMEOUT_MS) {
            RequireSignalingConnectedRecovery(this@CallManagerImpl).recover()
        }
        // After 8 s without Connected, the call attempt fails with CallException instead of
        // continuing without signaling.
        if (recovered == null) {
            Log.e(TAG, "Signaling wait timeout — WebSocket did not reconnect within ${SIGNALING_WAIT_TIMEOUT_MS}ms")
            throw CallException("Signaling server not connected. App must be in foreground with active signaling.")
        }
        Log.i(TAG, "Signaling reconnected — proceeding with call")
    }

    /**
     * Starts forwarding local ICE candidates to the peer via signaling.
     * Spawns a coroutine collecting from the WebRTC client's local ICE candidate flow
     * and sends each candidate, encrypted, through PeerJS ([IceCandidateCollector]).
     *
     * @param remotePeerId the peer to forward ICE candidates to
     */
    private fun startIceCandidateForwarding(remotePeerId: String) {
        // Cancel any earlier collector first so only one relays candidates; a second start for a
        // new peer would otherwise send each candidate twice, once to the old peer.
        stopIceCandidateForwarding()
        iceCandidateCollectorJob = scope.launch {
            webRTCClient.localIceCandidates.collect(IceCandidateCollector(this@CallManagerImpl, remotePeerId, this))
        }
    }

    /**
     * Stops the ICE candidate forwarding coroutine.
     */
    private fun stopIceCandidateForwarding() {
        iceCandidateCollectorJob?.cancel()
        iceCandidateCollectorJob = null
    }

    /**
     * Starts collecting media signaling messages (offers, answers, ICE) from the signaling router.
     */
    private fun startSignalingMessageCollector() {
        signalingMessageCollectorJob = scope.launch {
            signalingRouter.mediaMessages.collect(SignalingMessageCollector(this@CallManagerImpl))
        }
    }

    /**
     * Starts collecting data channel messages used for mid-call control (video
     * state, keepalive, hangup and the native re-offer/answer/ICE relay).
     */
    private fun startDataChannelMessageCollector() {
        dataChannelMessageCollectorJob = scope.launch {
            // Frames from this collector are tagged DATA_CHANNEL, which is what enables
            // liveness recording, keepalives and the legacy end marker.
            webRTCClient.dataChannelMessages.collect(DataChannelMessageCollector(this@CallManagerImpl))
        }
    }

    /**
     * Handles an inbound data-channel message. Two shapes are accepted:
     *
     * 1. JSON envelope: `{ "contents":{"type":..., "from":..., ...} }`, handled by
     *    [tryParseJsonDataChannelMessage].
     *
     * 2. Legacy string markers: `nativeCallEnded` (data channel only),
     *    `videoStateChanged:<0|1>`, `nativeOffer:<payload>`, `nativeAnswer:<payload>`
     *    and `nativeIceCandidate:<candidate>`.
     *
     * Anything else is ignored.
     */
    internal suspend fun handleDataChannelMessage(message: String, inboundChannel: PeerJSInboundChannel) {
        // The JSON envelope is tried first. A non-null result means it was handled, so no legacy
        // marker is checked.
        if (tryParseJsonDataChannelMessage(message, inboundChannel) != null) {
            return
        }

        // Legacy string markers.
        when {
            message.startsWith("videoStateChanged:") -> {
                // Only the exact text "1" after the first colon means video on.
                // "videoStateChanged:true" or "videoStateChanged:" gives false.
                val hasVideo = message.substringAfter(":") == "1"
                handleRemoteVideoStateChanged(hasVideo)
                return
            }
            message == "nativeCallEnded" -> {
                // The legacy end marker carries no secret and is honored only on the data channel.
                // On other channels it is ignored.
                if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL) {
                    // Prefer the connected peer and fall back to the ringing caller; both may be
                    // null, and the gate gets that null.
                    val remotePeerId = resolvedRemotePeerId ?: pendingCallerPeerId
                    val msg = InboundTerminationGate.InboundTermination.NativeCallEndedLegacy(
                        remotePeerId, null
                    )
                    applyTerminationDecision(
                        terminationGate.evaluate(msg, currentTerminationSnapshot())
                    )
                }
                return
            }
            message.startsWith("nativeOffer:") -> {
                val payload = message.substringAfter("nativeOffer:")
                // The payload may be a JSON object with an "sdp" field or raw SDP. If it is not
                // JSON, the whole payload is used as the SDP.
                try {
                    val json = JSONObject(payload)
                    val sdp = json.optString("sdp", "")
                    handleDcRenegotiationOffer(sdp, secret = null)
                } catch (e: Exception) {
                    handleDcRenegotiationOffer(payload, secret = null)
                }
                return
            }
            message.startsWith("nativeAnswer:") -> {
                val payload = message.substringAfter("nativeAnswer:")
                // Same two payload shapes as nativeOffer: a JSON object with "sdp", or raw SDP
                // text.
                try {
                    val json = JSONObject(payload)
                    val sdp = json.optString("sdp", "")
                    handleDcRenegotiationAnswer(sdp, secret = null)
                } catch (e: Exception) {
                    handleDcRenegotiationAnswer(payload, secret = null)
                }
                return
            }
            message.startsWith("nativeIceCandidate:") -> {
                // Candidate text is passed through unparsed and unchecked for length, unlike the
                // JSON envelope path.
                val candidateData = message.substringAfter("nativeIceCandidate:")
                handleDcIceCandidate(candidateData, secret = null)
                return
            }
        }
    }

    /**
     * Tries to parse a data channel message as a structured JSON envelope. Returns
     * `true` when the message matched a recognized JSON `type` (so the caller can
     * skip the legacy marker path), `null` otherwise.
     */
    private suspend fun tryParseJsonDataChannelMessage(
        message: String,
        inboundChannel: PeerJSInboundChannel
    ): Boolean? {
        // Plain markers such as "nativeCallEnded" are not JSON, so JSONObject throws and the catch
        // returns null, sending them to the legacy path.
        return try {
            val connData = JSONObject(message)
            // Valid JSON without a "contents" object is not an envelope; returning null lets the
            // legacy markers be tried.
            val contents = connData.optJSONObject("contents") ?: return null
            val type = contents.optString("type", "")

            // An unrecognized type returns null, so the caller still tries the legacy markers.
            when (type) {
                "videoStateChanged" -> {
                    val from = contents.optString("from", "")
                    // Liveness is recorded only for data-channel frames from the active call peer;
                    // the video state is applied either way.
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val hasVideo = contents.optBoolean("hasVideo", false)
                    handleRemoteVideoStateChanged(hasVideo)
                    true
                }
                "nativeCallEnded" -> {
                    val from = contents.optString("from", "")
                    // Pass secret + messageData through so the inbound-termination
                    // authorizer can decide.
                    val secret = if (contents.has("secret") && !contents.isNull("secret"))
                        contents.optString("secret")
                    else
                        null
                    val messageData = if (contents.has("messageData") && !contents.isNull("messageData"))
                        contents.optString("messageData")
                    else
                        null
                    // An unauthorized end is dropped, but true is still returned so it never falls
                    // through to the legacy "nativeCallEnded" marker.
                    val authorized = isCallEndedAuthorized(from, secret, messageData, inboundChannel)
                    if (authorized) {
                        val msg = InboundTerminationGate.InboundTermination.NativeCallEndedAuthenticated(
                            from, null
                        )
                        applyTerminationDecision(
                            terminationGate.evaluate(msg, currentTerminationSnapshot())
                        )
                    }
                    true
                }
                "callKeepalivePing" -> {
                    // Data-channel only; a ping from a peer outside the active call or
                    // without a seq is ignored and never answered.
                    if (inboundChannel != PeerJSInboundChannel.DATA_CHANNEL) return true
                    val from = contents.optString("from", "")
                    if (!isCallControlPeerInActiveCall(from)) return true
                    // Long.MIN_VALUE marks a missing or non-numeric seq. A sent seq equal to
                    // Long.MIN_VALUE is therefore treated as missing too.
                    val seq = contents.optLong("seq", Long.MIN_VALUE)
                    if (seq == Long.MIN_VALUE) return true
                    // Liveness is recorded before replying, and the pong echoes the same seq so
                    // the sender can match it.
                    recordInbound(from)
                    sendKeepalivePong(seq)
                    true
                }
                "callKeepalivePong" -> {
                    // A pong with a seq from the active call peer on the data channel
                    // records liveness and is handed to the presence monitor.
                    val seq = contents.optLong("seq", Long.MIN_VALUE)
                    val from = contents.optString("from", "")
                    // These are the same three checks as for a ping in another order; any failure
                    // drops the pong without recording liveness.
                    if (seq == Long.MIN_VALUE) return true
                    if (!isCallControlPeerInActiveCall(from)) return true
                    if (inboundChannel != PeerJSInboundChannel.DATA_CHANNEL) return true
                    recordInbound(from)
                    presenceMonitor?.didReceivePong(from, seq)
                    true
                }
                "nativeIceCandidate" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val candidateData = contents.optString("candidate", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    // The candidate must be 1 to 4096 chars and any secret at most 1024. Oversized
                    // frames are dropped silently but still count as handled.
                    if (candidateData.isNotEmpty() &&
                        candidateData.length <= 4096 &&
                        (secret == null || secret.length <= 1024)) {
                        handleDcIceCandidate(candidateData, secret)
                    }
                    true
                }
                "nativeOffer" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val sdp = contents.optString("sdp", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    if (sdp.isNotEmpty()) {
                        handleDcRenegotiationOffer(sdp, secret)
                    }
                    true
                }
                "nativeAnswer" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val sdp = contents.optString("sdp", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    if (sdp.isNotEmpty()) {
                        handleDcRenegotiationAnswer(sdp, secret)
                    }
                    true
                }
                else -> null
            }
        } catch (e: Exception) {
            // Not a handled JSON envelope; let the caller fall back to the string markers.
            null
        }
    }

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
            webRTCClient.remoteVideoTrack.collect(RemoteVideoTrackObserver(this@CallManagerImpl))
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
                VideoStateDataChannelOpened(this@CallManagerImpl).await()
            }
            if (opened != null) {
                sendVideoStateChanged(enabled)
            } else {
                Log.w("CallManagerImpl", "Timed out waiting for DataChannel to open for video state change")
            }
        }
    }

    /**
     * Sends a native offer with updated hasVideo flag via DataChannel.
     */
    private fun triggerVideoRenegotiation(intendedHasVideo: Boolean) {
        scope.launch {
            try {
                // A resolved remote ID is preferred; the pending caller ID is the fallback for
                // calls not yet resolved.
                val remotePeerId = resolvedRemotePeerId ?: pendingCallerPeerId
                if (remotePeerId == null) {
                    Log.w("CallManagerImpl", "Cannot renegotiate: no remote peer ID")
                    return@launch
                }
                // Waits up to 30 s for the DataChannel to open, because the offer travels over it;
                // on timeout the request is dropped with only a warning.
                if (webRTCClient.dataChannelState.value != DataChannel.State.OPEN) {
                    val opened = withTimeoutOrNull(30_000L) {
                        DataChannelOpenWaiter(this@CallManagerImpl)()
                    }
                    if (opened == null) {
                        Log.w("CallManagerImpl", "Timed out waiting for DataChannel before renegotiation")
                        return@launch
                    }
                }
                // Serializes renegotiations so only one local offer is built and sent at a time.
                renegotiationMutex.withLock {
                    // Roll back any pending local offer
                    if (webRTCClient.hasLocalOffer()) {
                        webRTCClient.rollbackLocalDescription()
                    }

                    // Skip if the video state changed since this request was made
                    if (currentHasVideo != intendedHasVideo) {
                        return@launch
                    }
                    webRTCClient.enableVideoSync(intendedHasVideo)

                    // Create a new offer
                    val offer = webRTCClient.createRenegotiationOffer()
                    if (offer == null) {
                        Log.e("CallManagerImpl", "Failed to create renegotiation offer")
                        return@launch
                    }

                    // The same ID, or "unknown", fills both the envelope id and the from field.
                    val myPeerId = peerJSClient.currentPeerId ?: "unknown"

                    // Encrypt SDP for the remote peer
                    val remoteKey = peerIdGenerator.extractPublicKey(remotePeerId)
                    if (remoteKey == null) {
                        Log.e("CallManagerImpl", "Renegotiation aborted: peer encryption key unavailable")
                        return@launch
                    }
                    val encrypted = signalingEncryptor.encryptSdp(offer.description, remoteKey)
                    // A null result stops here, so the SDP is never sent unencrypted.
                    if (encrypted == null) {
                        Log.e("CallManagerImpl", "Renegotiation offer SDP encryption failed — aborting to prevent plaintext leak")
                        return@launch
                    }

                    val sdpValue = encrypted.encryptedData
                    val secretValue = encrypted.encryptedKey

                    val contents = JSONObject().apply {
                        put("type", "nativeOffer")
                        put("from", myPeerId)
                        put("sdp", sdpValue)
                        put("hasVideo", intendedHasVideo)
                        // The secret field is present only when the encryptor returned a key.
                        if (secretValue != null) put("secret", secretValue)
                    }

                    val json = JSONObject().apply {
                        put("id", myPeerId)
                        put("username", JSONObject.NULL)
                        put("contents", contents)
                    }

                    webRTCClient.sendDataChannelMessage(json.toString())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("CallManagerImpl", "Failed to trigger video renegotiation", e)
            }
        }
    }

    private fun handleDcRenegotiationOffer(sdp: String, secret: String?) {
        scope.launch {
            // Serialize renegotiations
            renegotiationMutex.withLock {
                try {
                    if (sdp.isEmpty()) {
                        Log.w(TAG, "Empty SDP in nativeOffer")
                        return@launch
                    }
                    if (sdp.length > 65536 || sdp.contains('\u0000')) {
                        Log.w(TAG, "Rejected nativeOffer: SDP invalid (len=${sdp.length})")
                        return@launch
                    }
                    val decryptedSdp = if (signalingDecryptor.isEncrypted(sdp) && secret != null) {
                        signalingDecryptor.decryptSdp(sdp, secret) ?: run {
                            Log.e(TAG, "Failed to decrypt DC renegotiation offer SDP")
                            return@launch
                        }
                    } else {
                        Log.d(TAG, "DC renegotiation offer: accepting plaintext SDP (no secret)")
                        sdp
                    }

                    val offer = SessionDescription(SessionDescription.Type.OFFER, decryptedSdp)
                    val answer = webRTCClient.createAnswer(offer, currentHasVideo)

                    val callerNative = resolvedRemotePeerId ?: pendingCallerPeerId
                    if (callerNative == null) {
                        Log.e(TAG, "DC renegotiation answer aborted: no remote peer ID")
                        return@launch
                    }
                    val myPeerIdInfo = peerJSClient.currentPeerId ?: "unknown"

                    val callerX25519Key = peerIdGenerator.extractPublicKey(callerNative)
                    if (callerX25519Key == null) {
                        Log.e(TAG, "DC renegotiation answer aborted: peer encryption key unavailable")
                        return@launch
                    }

                    // Encrypt the answer SDP to the caller's key; never send it in plaintext.
                    val encryptedAnswer = signalingEncryptor.encryptSdp(answer.description, callerX25519Key)
                    if (encryptedAnswer == null) {
                        Log.e(TAG, "DC renegotiation answer SDP encryption failed — aborting to prevent plaintext leak")
                        return@launch
                    }
                    val finalSdp = encryptedAnswer.encryptedData
                    val finalSecret = encryptedAnswer.encryptedKey

                    val content = JSONObject().apply {
                        put("type", "nativeAnswer")
                        put("from", myPeerIdInfo)
                        put("sdp", finalSdp)
                        // Include secret only when a wrapped key is present
                        if (finalSecret != null) put("secret", finalSecret)
                    }
                    val msg = JSONObject().apply {
                        put("id", myPeerIdInfo)
                        put("username", JSONObject.NULL)
                        put("contents", content)
                    }.toString()
                    webRTCClient.sendDataChannelMessage(msg)
                    webRTCClient.checkAndExposeReceiverTracks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to handle DC renegotiation offer", e)
                }
            }
        }
    }

    /**
     * Handle renegotiation answer.
     * Decrypts the SDP if it is encrypted and a secret is known; otherwise the SDP is used as is.
     * Handling is serialized by [renegotiationMutex].
     */
    private fun handleDcRenegotiationAnswer(sdp: String, secret: String?) {
        scope.launch {
            renegotiationMutex.withLock {
                try {
                    if (sdp.isEmpty()) {
                        Log.w("CallManagerImpl", "Empty SDP in nativeAnswer")
                        return@withLock
                    }
                    if (sdp.length > 65536 || sdp.contains('\u0000')) {
                        Log.w("CallManagerImpl", "Rejected nativeAnswer: SDP invalid (len=${sdp.length})")
                        return@withLock
                    }

                    val plainSdp = if (signalingDecryptor.isEncrypted(sdp) && secret != null) {
                        signalingDecryptor.decryptSdp(sdp, secret)
                            ?: run {
                                // Drop the answer when decryption fails.
                                Log.e("CallManagerImpl", "Failed to decrypt DC renegotiation answer SDP")
                                return@withLock
                            }
                    } else {
                        Log.d("CallManagerImpl", "DC renegotiation answer: accepting plaintext SDP (no secret)")
                        sdp
                    }

                    // Gate on have-local-offer state.
                    // If we're not in have-local-offer, this answer is stale or duplicate.
                    if (!webRTCClient.hasLocalOffer()) {
                        Log.w("CallManagerImpl", "Ignoring renegotiation answer — not in have-local-offer (stale/duplicate)")
                        return@withLock
                    }

                    val sessionDesc = SessionDescription(
                        SessionDescription.Type.ANSWER,
                        plainSdp,
                    )
                    callSetupTelemetry.mark("sdp_answer_received")
                    webRTCClient.setRemoteDescription(sessionDesc)
                    // Check receiver tracks after renegotiation setRemoteDescription
                    webRTCClient.checkAndExposeReceiverTracks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("CallManagerImpl", "Failed to handle DC renegotiation answer", e)
                    // Roll back the local offer on failure.
                    try {
                        webRTCClient.rollbackLocalDescription()
                    } catch (_: Exception) {
                        Log.w("CallManagerImpl", "Rollback after renegotiation failure also failed")
                    }
                }
            }
        }
    }

    /**
     * Handle ICE candidate received via the data channel.
     */
    private fun handleDcIceCandidate(candidateData: String, secret: String?) {
        // The extension in HandleDcIceCandidate.kt takes (secret, candidateData), the other way round.
        scope.launch { handleDcIceCandidate(secret, candidateData) }
    }

    internal suspend fun handleSignalingMessage(message: PeerJSServerMessage) {
        // Check if this is a call-control message
        if (message.payload?.type == "call-control") {
            handleCallControl(message)
            return
        }

        when (message.messageType()) {
            PeerJSMessageType.OFFER -> handleIncomingOffer(message)
            PeerJSMessageType.ANSWER -> handleIncomingAnswer(message)
            PeerJSMessageType.CANDIDATE -> handleIncomingCandidate(message)
            PeerJSMessageType.LEAVE -> handleRemoteLeave(message)
            PeerJSMessageType.ERROR -> handleSignalingError(message)
            PeerJSMessageType.EXPIRE -> handleExpire(message)
            else -> { /* Other and unknown types are ignored */ }
        }
    }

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
        if (stateMachine.isCallActive() && fromMatchesCurrentCall &&
            !glareHandler.isGlareCondition(currentState)
        ) {
            if (currentState is CallStateMachine.CallState.Ringing) {
                // Not accepted yet — just update the stored offer.
                pendingOffer = decryptedSdp
                remoteSdpMid = extractSdpMid(decryptedSdp)
                return
            }
            // Mid-call renegotiation.
            scope.launch {
                handleIncomingOfferRenegotiation(fromPeerId, decryptedSdp, message)
            }
            return
        }

        // Both sides called each other at once: let the glare handler decide who yields.
        if (glareHandler.isGlareCondition(currentState) &&
            CallPeerIdentity.samePeer(fromPeerId, resolvedRemotePeerId)
        ) {
            scope.launch {
                HandleIncomingOfferGlareCheck(this@CallManagerImpl, fromPeerId, decryptedSdp, message).execute()
            }
            return
        }

        // Reached only when the offer is neither a renegotiation nor glare from the peer being
        // called, so any other call in progress gets a busy-reject.
        if (stateMachine.isCallActive()) {
            try {
                peerJSClient.sendCallControl(fromPeerId, "reject", payload?.connectionId ?: "")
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

    internal suspend fun handleGlareCondition(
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

    /**
     * Answers a renegotiation offer received over WS signaling. WebRTC state changes are
     * serialized by `renegotiationMutex`.
     */
    internal suspend fun handleSignalingRenegotiationOffer(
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
                if (sdp.isEmpty() || sdp.length > MAX_SDP_LENGTH || sdp.contains(0.toChar())) {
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
        // Undo the outgoing setup's ringback, telemetry, audio and discovery call mode.
        ringbackTonePlayer.stop()
        callSetupTelemetry.cancel()
        audioManager.propose(RouteProposal.CallEnded)
        audioManager.setCallMode(false)
        audioManager.releaseAudioFocus()
        peerDiscoveryService.setCallMode(false)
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
                current.copy(isRemoteVideoEnabled = true)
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
            srcPeerId = message.src,
            connectionId = message.payload?.connectionId,
        )
        applyTerminationDecision(terminationGate.evaluate(event, currentTerminationSnapshot()))
    }

    private fun currentTerminationSnapshot(): InboundTerminationGate.CallSnapshot {
        // The resolved peer ID wins over the pending caller ID. The last-ended lookup uses the
        // same stableKeyForPeer key as lastCallEndedAtMs.
        val srcPeerForGuard = resolvedRemotePeerId ?: pendingCallerPeerId
        return InboundTerminationGate.CallSnapshot(
            isCallActive = stateMachine.isCallActive(),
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
            srcPeerId = message.src,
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
                destinationPeerId = peerId,
                action = action,
                connectionId = currentConnectionId ?: "",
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
        oldState: CallStateMachine.CallState,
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
        if (currentState !is CallStateMachine.CallState.Connecting && currentState !is CallStateMachine.CallState.Ringing) return

        val isOutgoing = when (currentState) {
            is CallStateMachine.CallState.Connecting -> currentState.isOutgoing
            is CallStateMachine.CallState.Ringing -> currentState.isOutgoing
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
                is CallStateMachine.CallState.Connecting -> currentState.contactId
                is CallStateMachine.CallState.Ringing -> currentState.contactId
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

    /**
     * Re-resolves the peer after fresh discovery and sends a new encrypted offer, keeping the
     * original callId. Throws CallException if the peer can't be resolved, its instance name
     * doesn't match the contact, its key is missing, or SDP encryption fails.
     */
    private suspend fun retryCallAfterExpire(contactId: String) {
        // Preserve the callId bound to the original peer so the retry
        // stays correlated with the original outbound attempt.
        val originalRemotePeerId = resolvedRemotePeerId
        // Must be read before resolvedRemotePeerId is overwritten and before clearOutbound drops
        // the old binding. Otherwise the original callId is lost. Falls back to the active callId
        // when no outbound one is recorded.
        val originalCallId = originalRemotePeerId?.let {
            sessionTokens.outboundCallId(it) ?: sessionTokens.activeCallId(it)
        }

        // Force fresh peer discovery before resolving the peer ID again
        peerDiscoveryService.discoverNow()

        // Re-resolve the target peer ID (will hit the fresh discovery result)
        val newRemotePeerId = resolveRemotePeerId(contactId)
            ?: throw CallException("Cannot resolve peer ID after retry discovery")

        // Verify instance identity binding on retry — the peer ID may have changed
        // between the original call and the retry.
        val expectedInstanceName = contactRepository.getContact(contactId)?.instanceName
        if (expectedInstanceName != null) {
            val newPeerInstanceName = peerIdGenerator.extractInstanceName(newRemotePeerId)
            // The check runs only when both names are known. A peer ID with no extractable
            // instance name, or a contact without one, passes.
            if (newPeerInstanceName != null && newPeerInstanceName != expectedInstanceName) {
                Log.w(TAG, "SECURITY: Retry peer instanceName mismatch — expected=${expectedInstanceName.take(8)}... got=${newPeerInstanceName.take(8)}...")
                throw CallException("Peer identity validation failed on retry")
            }
        }

        // Update the cached resolved peer ID.
        resolvedRemotePeerId = newRemotePeerId
        // The old binding is cleared only when the ID actually changed. If the same ID is
        // re-resolved, clearing would wipe the binding that setOutbound is about to restore.
        if (originalRemotePeerId != null && originalRemotePeerId != newRemotePeerId) {
            // The retry target differs from the original. Clear the stale binding
            // for the original peer ID before re-registering under the new one.
            sessionTokens.clearOutbound(originalRemotePeerId)
        }
        if (originalCallId != null) {
            // Re-bind the original callId to the new peer ID.
            sessionTokens.setOutbound(newRemotePeerId, originalCallId)
        }

        // Restart ICE candidate forwarding for the new remote peer ID.
        // The original startIceCandidateForwarding captured the old remotePeerId,
        // so forwarding must be re-bound to the resolved retry target.
        stopIceCandidateForwarding()
        // Stopped first so that only one forwarder runs, targeting the new peer ID.
        startIceCandidateForwarding(newRemotePeerId)

        // Create and send a fresh offer to the re-resolved peer
        val sdp = webRTCClient.createOffer()

        // SECURITY: Enforce E2E encryption on the resend path — no fallback.
        val recipientPublicKey = peerIdGenerator.extractPublicKey(newRemotePeerId)
            ?: throw CallException("Call aborted: peer encryption key unavailable after retry")
        val encrypted = signalingEncryptor.encryptSdp(
            sdp.description, recipientPublicKey
        ) ?: throw CallException("Call aborted: offer SDP encryption failed after retry")
        // Reuses the existing connection ID so the retry stays on the same signaling connection. A
        // new ID is generated and stored only when none exists.
        val connectionId = currentConnectionId ?: UUID.randomUUID().toString().also {
            currentConnectionId = it
        }

        peerJSClient.sendOffer(
            newRemotePeerId,
            encrypted.encryptedData,
            connectionId,
            "media",
            encrypted.encryptedKey,
            currentHasVideo,
            originalCallId
        )
    }

    /**
     * Check if SDP contains an active video media section (not rejected/recvonly).
     */
    private fun sdpHasActiveVideo(sdp: String): Boolean {
        // Inspects only the first m=video section. A later video section is ignored.
        val videoIdx = sdp.indexOf("m=video")
        if (videoIdx < 0) return false
        // Extract the text after m=video until the next m= or end
        val afterVideo = sdp.substring(videoIdx)
        // Strips both \n and \r so CRLF and LF line endings both work.
        val videoLine = afterVideo.substringBefore("\n").substringBefore("\r")
        // For example, "m=video 0 UDP/TLS/RTP/SAVPF 96" returns false.
        if (videoLine.startsWith("m=video 0 ")) return false // port 0 = rejected
        // Check for recvonly/inactive directives in the video section
        val videoSection = afterVideo.substring(0, afterVideo.indexOf("\r\nm=", 1).takeIf { it > 0 }
            ?: afterVideo.indexOf("\nm=", 1).takeIf { it > 0 }
            ?: afterVideo.length)
        return !videoSection.contains("a=recvonly") && !videoSection.contains("a=inactive")
    }

    private fun extractSdpMid(sdp: String): String? {
        val regex = Regex("a=mid:(\\S+)")
        // Takes the first a=mid anywhere in the SDP, not per media section. Returns null when
        // there is none.
        return regex.find(sdp)?.groupValues?.get(1)
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private fun createScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Called before the wipe starts. Unregisters the network callback,
     * cancels the scope and clears all call state.
     */
    override suspend fun onWipeStarting() {
        // 1. Unregister the network callback
        unregisterNetworkSwitchCallback()

        // 2. Cancel scope and null out job references.
        //    The scope is recreated by onWipeCompleted().
        scope.cancel()
        presenceMonitor = null
        cachedPrivateKey = null
        durationTimerJob = null
        iceCandidateCollectorJob = null
        signalingMessageCollectorJob = null
        deferredSpeakerJob = null
        remoteVideoTrackJob = null
        dataChannelMessageCollectorJob = null
        pendingVideoStateJob = null
        iceRestartJob = null
        iceDebounceJob = null
        expireRetryJob.set(null)
        // Reset so the first call after the wipe may retry on expiry again.
        expireRetried.set(false)
        lastNetworkSwitchIceRestart = 0L

        // 3. Drop all session tokens (callId bindings).
        sessionTokens.clearAll()

        // 4. Reset UI state to IDLE immediately.
        _callState.value = CallState.IDLE
    }

    /**
     * Called after the wipe has finished.
     * Rebuilds the coroutine scope and restarts the observers.
     */
    override fun onWipeCompleted() {
        // Must happen before startObservers, because the old scope was cancelled in
        // onWipeStarting.
        scope = createScope()
        startObservers()
    }

    /**
     * Apply video encoder constraints when the current call has video.
     */
    private fun applyVideoEncoderConstraints() {
        if (!currentHasVideo) return // Audio-only call, no video encoder to constrain
        webRTCClient.applyVideoEncoderConstraints()
    }

    private fun registerNetworkSwitchCallback() {
        // Unregister any previous callback before creating a new one to prevent leak
        unregisterNetworkSwitchCallback()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // Per registration, -1 means unknown. The first capabilities update only records the
        // starting transport.
        val lastTransport = AtomicInteger(-1)

        // NetworkSwitchCallback restarts ICE through the state machine after a Wi-Fi / cellular
        // switch, with a 5 s cool-down (NETWORK_SWITCH_ICE_COOLDOWN_MS).
        val callback = NetworkSwitchCallback(lastTransport, this)
        // Stored before registering so unregisterNetworkSwitchCallback can always find it.
        networkSwitchCallback = callback

        val request = NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Listens to every network with INTERNET capability without requesting one. Wi-Fi and
        // cellular both report here.
        cm.registerNetworkCallback(request, callback)
    }

    private fun unregisterNetworkSwitchCallback() {
        val callback = networkSwitchCallback ?: return
        // Nulled before unregistering so repeated calls are no-ops. Exceptions, such as
        // unregistering a callback the system doesn't hold, are swallowed.
        networkSwitchCallback = null
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Ignored
        }
    }
}
