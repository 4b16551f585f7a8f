package com.cymevio.android.service.call

import android.content.Context
import android.net.ConnectivityManager
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.domain.model.PiPEligibility
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.CallQualityMonitor
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.WebRTCClient
import dagger.hilt.android.qualifiers.ApplicationContext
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
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import org.webrtc.VideoTrack

/**
 * A singleton, so one instance holds the call state, timers and collector jobs for the whole
 * process.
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
        stateMachine.setOnStateTransition { oldState, newState, event ->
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

}
