package com.cymevio.android.service.call

import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCClient

import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class CallManagerImpl @Inject constructor(
    internal val webRTCClient: WebRTCClient,
    internal val audioManager: PRVCAudioManager,
    internal val peerJSClient: PeerJSClient,
    internal val stateMachine: CallStateMachine,
) : CallManager, WipeLifecycleListener {

    /**
     * SupervisorJob keeps one failing observer from cancelling the other collectors on this scope.
     */
    @Volatile private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var cachedPrivateKey: PrivateKey? = null
    private val privateKeyWarmupMutex = Mutex()

    // Call state
    @Volatile private var resolvedRemotePeerId: String? = null
    @Volatile private var pendingCallerPeerId: String? = null

    @Volatile internal var presenceMonitor: CallPresenceMonitor? = null
    /** Per-peer last-inbound-traffic timestamps. */
    private val lastInboundAtMs = ConcurrentHashMap<String, Long>()

    private fun startObservers() {
        scope.launch {
            // collectLatest cancels an unfinished handler when a newer state arrives.
            stateMachine.state.collectLatest { state -> handleCallState(state) }
        }

        scope.launch {
            webRTCClient.connectionState.collectLatest { state -> handleConnectionState(state) }
        }

        scope.launch {
            audioManager.isMuted().collectLatest { muted ->
                if (muted) {
                    // Muting always disables remote audio. Unmuting re-enables it only while a
                    // call is active, so audio is never turned on outside a call.
                    webRTCClient.setRemoteAudioEnabled(false)
                } else if (stateMachine.isCallActive()) {
                    webRTCClient.setRemoteAudioEnabled(true)
                }
                _isMuted.value = muted
            }
        }

        scope.launch {
            audioManager.isSpeakerOn().collectLatest { enabled ->
                _isSpeakerOn.value = enabled
            }
        }

        scope.launch {
            // Plain collect lets every peer connection state be handled in order, with none
            // cancelled.
            peerJSClient.connectionState.collect { state -> handlePeerConnectionState(state) }
        }

        startSignalingMessageCollector()
        startDataChannelMessageCollector()
        scope.launch {
            webRTCClient.dataChannelState.collect { state -> handleDataChannelState(state) }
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
            scope = scope,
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

}
