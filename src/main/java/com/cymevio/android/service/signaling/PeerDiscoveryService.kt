package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.SignalingConfig
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.VerificationProgressTracker
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import com.cymevio.android.util.JitterClock
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

@Singleton
class PeerDiscoveryService @Inject constructor(
    private val peerIdGenerator: PeerIdGenerator,
    private val contactRepository: ContactRepository,
    private val userRepository: UserRepository,
    private val okHttpClient: OkHttpClient,
    internal val networkHealthMonitor: NetworkHealthMonitor,
    private val codeRotationProvider: CodeRotationProvider,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val messagingConnectionManager: dagger.Lazy<MessagingConnectionManager>,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    private val peerPresenceManager: dagger.Lazy<PeerPresenceManager>,
    private val jitterClock: JitterClock,
    private val verificationProgressTracker: dagger.Lazy<VerificationProgressTracker>,
    private val bilateralHandshakeService: dagger.Lazy<BilateralHandshakeService>,
    private val auditNarrator: VerificationAuditing
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    companion object {
        private const val TAG = "PeerDiscoveryService"

        // Polling interval bounds while in a call.
        private const val CALL_MODE_MIN_INTERVAL_MS = 30_000L
        private const val CALL_MODE_MAX_INTERVAL_MS = 60_000L

        // Polling interval bounds outside a call.
        private const val NORMAL_MIN_INTERVAL_MS = 12_000L
        private const val NORMAL_MAX_INTERVAL_MS = 28_000L

        // SHA-256 of empty input, as uppercase hex.
        private const val EMPTY_INSTANCE_HASH = "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855"

        // Expected length of a peer's encoded public key.
        private const val EXPECTED_PUBLIC_KEY_LEN = 588

        // Minimum interval between "no public key" skip logs for the same peer.
        private const val SKIP_RECORD_INTERVAL_MS = 5 * 60_000L

        // How long an entry stays in recentlyRemovedPeers.
        private const val RECENTLY_REMOVED_TTL_MS = 30_000L

        // Threshold for the per-peer counts in t1NomatchCounts.
        private const val T1_NOMATCH_THRESHOLD = 10
    }

    // Mutable state guarded by stateMutex
    private var currentServerHost: String? = null
    private var isStarted = false
    private var discoveryJob: Job? = null
    private var isInCallMode = false

    /**
     * SupervisorJob keeps one failed child, such as a discovery loop, from cancelling the scope
     * and the later start or setCallMode launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serializes start, stop and call-mode state mutations so that concurrent callers
     * cannot start more than one polling loop.
     */
    private val stateMutex = Mutex()

    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())

    /**
     * List of discovered peers with online status.
     */
    val discoveredPeers: StateFlow<List<DiscoveredPeer>> = _discoveredPeers.asStateFlow()

    /** Peer list from the previous discovery tick. */
    private var previousPeerList: List<DiscoveredPeer> = emptyList()

    /** Peers recently dropped from the discovered list. */
    private val recentlyRemovedPeers = mutableMapOf<String, RemovedPeerEntry>()

    /** Per-peer consecutive counts, compared against T1_NOMATCH_THRESHOLD. */
    private val t1NomatchCounts = mutableMapOf<String, Int>()

    /**
     * Per-peer timestamps of the last "no public key" skip log, used to throttle that log.
     * Concurrent because it may be touched from more than one thread.
     */
    private val lastNoPublicKeySkipLogMs = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Returns the instance names of all currently discovered peers.
     */
    override fun getCurrentInstanceNames(): Set<String> =
        _discoveredPeers.value.map { it.instanceName }.toSet()

    /**
     * Starts peer discovery polling for the given signaling server.
     * Does nothing if already started for the same host.
     *
     * @param serverHost Server address to poll for online peers
     */
    fun start(serverHost: String = SignalingConfig.DEFAULT_SERVER_HOST) {
        // Runs asynchronously, so the call returns before the check below and before any fetch;
        // callers cannot assume polling has begun.
        scope.launch {
            stateMutex.withLock {
                // A repeated start for the same host is a no-op, while a different host tears down
                // the running loop and begins a new one. Returning from inside withLock still
                // releases the mutex.
                if (isStarted && currentServerHost == serverHost) {
                    return@launch
                }
                // Runs under stateMutex, so no concurrent start or setCallMode can slip in a
                // second loop between this and the relaunch.
                stopLocked()
                isStarted = true
                currentServerHost = serverHost
                networkHealthMonitor.reset()
                Log.i(TAG, "Starting peer discovery for host: $serverHost")
                launchDiscoveryLoop(serverHost)
            }
        }
    }

    /** Jittered polling delay; call mode uses a longer interval range. */
    private fun nextPollingDelayMs(): Long {
        // Normal mode waits 12–28 s between fetches and call mode waits 30–60 s.
        val range = if (isInCallMode) CALL_MODE_MIN_INTERVAL_MS..CALL_MODE_MAX_INTERVAL_MS
                    else NORMAL_MIN_INTERVAL_MS..NORMAL_MAX_INTERVAL_MS
        return jitterClock.nextDelayMs(range)
    }

    /**
     * Toggles call mode. When enabled, the polling interval lengthens to
     * [CALL_MODE_MIN_INTERVAL_MS, CALL_MODE_MAX_INTERVAL_MS].
     */
    fun setCallMode(enabled: Boolean) {
        scope.launch {
            stateMutex.withLock {
                // Repeating the current mode leaves the running loop and its pending delay
                // untouched.
                if (isInCallMode == enabled) return@launch
                isInCallMode = enabled
                Log.i(TAG, "Discovery call mode ${if (enabled) "enabled" else "disabled"}")
                // Re-launch the delay cycle to pick up the new interval range immediately
                if (isStarted) {
                    currentServerHost?.let { host ->
                        discoveryJob?.cancel()
                        launchDiscoveryLoop(host)
                    }
                }
            }
        }
    }

    // Shared by start() and setCallMode().
    private fun launchDiscoveryLoop(serverHost: String) {
        // Overwrites the previous handle, so any earlier loop must already be cancelled. Both
        // callers do that while holding stateMutex.
        discoveryJob = scope.launch {
            // First fetch immediately
            try {
                fetchAndProcessPeers(serverHost)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error during peer discovery", e)
            }
            // Errors are swallowed above, so the loop relies on cancellation alone to stop.
            // Without this check a cancelled job would still reach the delay.
            if (!isActive) return@launch
            delay(nextPollingDelayMs())

            // Then poll at jittered interval
            while (true) {
                try {
                    fetchAndProcessPeers(serverHost)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "Error during peer discovery", e)
                }
                if (!isActive) return@launch
                delay(nextPollingDelayMs())
            }
        }
    }

}
