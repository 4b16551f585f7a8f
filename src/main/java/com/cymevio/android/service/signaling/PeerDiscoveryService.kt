package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.DiscoveredPeerInfo
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.SignalingConfig
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.HandshakePolicy
import com.cymevio.android.service.identity.VerificationProgressTracker
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import com.cymevio.android.util.InstanceCode
import com.cymevio.android.util.JitterClock
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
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
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Singleton so that recentlyRemovedPeers is shared by every poll, which lets a peer removed in one
 * poll be matched when it reappears in a later one.
 */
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

        private const val PEER_LIST_PATH = "/server/peerjs/peers"

        private val DEBUG = com.cymevio.android.BuildConfig.DEBUG

        // Require 2 consecutive misses before marking peer offline
        internal const val MISSES_BEFORE_OFFLINE = 2

        /** Patterns that indicate corrupt instance names */
        private val CORRUPT_NAME_PATTERNS: List<Regex> by lazy {
            // The patterns are unanchored and case-insensitive, so a match anywhere in the name
            // counts.
            listOf(
                "NaN", "undefined", "\\[object", "Object", "\\{", "\\}", "\\[", "\\]",
                "Infinity",
                "87b3042bf07f4d392f4a0a1819ff87c7981b0b2c25742426856e482b72e343dc",
                "7e5da20d7e15b5833f5f9b82f6d36f5004093fe0f62dd11ccdb8b8c933edaf65",
                "7e5da20d7e15b5833f5f9b82f6d36f5004093fe0f62dd11ccdb8b8c933edaf65",
                // SHA-256 hash of empty string
                "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855"
            ).map { Regex(it, RegexOption.IGNORE_CASE) }
        }

        /** Instance name must be 64-char uppercase hex (SHA-256 hash) */
        private val VALID_INSTANCE_NAME_PATTERN = Regex("^[A-F0-9]{64}$")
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
    override val currentInstanceNames: Set<String> get() =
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

    /**
     * Unknown keys are ignored so extra server fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Precompiled header patterns - parsePeerId() is called per peer during discovery */
    private val peerHeaderPatterns by lazy {
        // DOT_MATCHES_ALL lets the second group span newlines. For example, "---\nA\n---\n\nB\nC"
        // gives "A" and "B\nC". The second pattern accepts any whitespace around the markers.
        listOf(
            Regex("^---\\n(.+?)\\n---\\n\\n?(.+)$", RegexOption.DOT_MATCHES_ALL),
            Regex("^---\\s*(.+?)\\s*---\\s*(.+)$", RegexOption.DOT_MATCHES_ALL)
        )
    }

    /**
     * Stop discovery and clean up resources
     */
    fun stop() {
        // The work runs asynchronously, so the state is not yet cleared when stop() returns.
        scope.launch {
            stateMutex.withLock {
                stopLocked()
            }
        }
    }

    /**
     * Stop discovery while holding stateMutex (caller must acquire lock).
     */
    private fun stopLocked() {
        // A second stop() does nothing, so repeated calls are harmless.
        if (!isStarted) return

        isStarted = false
        currentServerHost = null
        discoveryJob?.cancel()
        discoveryJob = null
        _discoveredPeers.value = emptyList()
        networkHealthMonitor.reset()
        // The published list and the diff baseline are both reset, so after a restart the first
        // round reports every peer as added.
        previousPeerList = emptyList()
        recentlyRemovedPeers.clear()  // Clear removed peers to prevent stale data
    }

    /**
     * Immediate discovery - fetch online peers now
     * Use this when you need immediate results (e.g., for connection attempts)
     */
    override suspend fun discoverNow() {
        // Only the host read is locked; the fetch runs outside the mutex so a slow request never
        // blocks stop().
        val serverHost = stateMutex.withLock { currentServerHost } ?: run {
            val defaultHost = SignalingConfig.DEFAULT_SERVER_HOST
            Log.w(TAG, "discoverNow() called before start(), using default host: $defaultHost")
            defaultHost
        }
        fetchAndProcessPeers(serverHost)
    }

    /**
     * Find a currently discovered peer by user hash (case-insensitive)
     */
    fun getDiscoveredPeerInternal(userHash: String): DiscoveredPeer? {
        // uppercase() is locale-invariant, so hash matching is case-insensitive on any device
        // locale.
        val normalizedHash = userHash.uppercase()
        return _discoveredPeers.value.find {
            it.userHash.uppercase() == normalizedHash
        }
    }

    /**
     * OnlinePeerSnapshotProvider interface implementation
     * Returns snapshot of currently online peer for connection establishment
     */
    override fun getDiscoveredPeer(userHash: String): DiscoveredPeerInfo? {
        val peer = getDiscoveredPeerInternal(userHash)
        return peer?.let {
            DiscoveredPeerInfo(
                userHash = it.userHash,
                instanceName = it.instanceName,
                publicKey = it.publicKey
            )
        }
    }

    /**
     * Get discovered peer by instance name
     */
    fun getDiscoveredPeerByInstanceName(instanceName: String): DiscoveredPeer? {
        // Unlike the hash lookup, this match is exact and case-sensitive.
        return _discoveredPeers.value.find { it.instanceName == instanceName }
    }

    /**
     * Core logic: Fetch peers, filter, diff, update contacts
     */
    private suspend fun fetchAndProcessPeers(serverHost: String) {
        // Fetch peer list from the server
        val (peerIds, fetchSucceeded) = fetchPeerList(serverHost)

        // Get current user's hash to filter self from peer list
        val myHash = try {
            userRepository.getCurrentUser()?.let { profile ->
                InstanceCode.generateHash(profile.userCode).uppercase()
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch below so that cancellation still ends the
            // coroutine.
            throw e  // Never swallow CancellationException
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current user for self-filtering", e)
            // Without a hash, no peer is treated as self and discovery continues.
            null
        }

        // Parse peer IDs into DiscoveredPeer objects, filter out self and invalid peers
        val allPeers = peerIds.mapNotNull { parsePeerId(it) }
        val peers = allPeers.filter { peer ->
            val isSelf = myHash != null && peer.userHash == myHash

            // Instance name equal to the SHA-256 hash of an empty string is treated as corrupt
            val isCorruptName = peer.instanceName.uppercase() ==
                "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855"

            !isSelf && !isCorruptName
        }

        // Only the first 8 characters of the own hash are logged.
        Log.d(TAG, "Discovery: ${peerIds.size} raw, ${peers.size} valid peers (ownHash=${myHash?.take(8)}...)")

        // Update StateFlow and calculate diff within mutex to prevent race conditions
        val (actualAddedPeers, actualRemovedPeers) = stateMutex.withLock {
            if (!fetchSucceeded) return@withLock Pair(emptyList<DiscoveredPeer>(), emptyList<DiscoveredPeer>())
            // Update StateFlow
            _discoveredPeers.value = peers

            // Calculate actual diff
            val diff = computePeerDiff(peers, previousPeerList)
            // Publishing and setting the baseline in one locked block makes each diff compare
            // against the list the previous round published.
            previousPeerList = peers
            diff
        }

        // Handle peer remapping when old entries removed and new entries added
        val remappableHashes = if (actualAddedPeers.isNotEmpty() || actualRemovedPeers.isNotEmpty()) {
            // Remapping runs only when this round added or removed a peer.
            handlePeerRemapping(actualAddedPeers, actualRemovedPeers)
        } else emptySet()

        // Update contacts from ALL discovered peers
        updateContactsFromDiscovery(peers, fetchSucceeded)
    }

    /**
     * Tries each server candidate in order and returns (peer IDs, success) from the first host
     * that answers with a success status. If every host fails, it returns an empty list with
     * false. A DNS or HTTP-status failure moves on to the next candidate; any other failure ends
     * the loop at once.
     */
    private suspend fun fetchPeerList(serverHost: String): Pair<List<String>, Boolean> {
        for ((index, candidateHost) in SignalingConfig.getServerCandidates(serverHost).withIndex()) {
            val peerListUrl = "https://$candidateHost$PEER_LIST_PATH"
            val result = tryFetchPeerList(peerListUrl)
            if (result.second) {
                if (index > 0) {
                    Log.w(TAG, "Peer discovery switched to fallback host: $candidateHost")
                }
                return Pair(result.first, result.second)
            }
            if (!result.third) break // Non-DNS failure - don't try fallbacks
        }
        return Pair(emptyList(), false)
    }

    /**
     * Attempt to fetch the peer list from a specific endpoint URL.
     * Returns a Triple of (peer IDs, success, whether the next fallback host may be tried);
     * a DNS failure allows trying the next host, any other failure does not.
     */
    private suspend fun tryFetchPeerList(peerListUrl: String): Triple<List<String>, Boolean, Boolean> {
        return try {
            val request = Request.Builder()
                .url(peerListUrl)
                .get()
                .build()

            val call = okHttpClient.newCall(request)

            // The OkHttp callbacks run on OkHttp's own threads. Each resume is guarded by
            // isActive, because a cancelled continuation must not be resumed again.
            suspendCancellableCoroutine { continuation ->
                continuation.invokeOnCancellation {
                    // Cancelling the coroutine also cancels the HTTP call, so an abandoned poll
                    // does not keep a request in flight.
                    call.cancel()
                }

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Only an unresolved host lets the caller try a fallback host; any other
                        // I/O error stops the fallback loop.
                        if (e is UnknownHostException) {
                            Log.w(TAG, "DNS failure fetching peer list from $peerListUrl: ${e.message}")
                            networkHealthMonitor.reportFailure()
                            if (continuation.isActive) { continuation.resume(Triple(emptyList(), false, true)) }
                        } else {
                            Log.e(TAG, "Error fetching peer list from $peerListUrl: ${e.message}")
                            networkHealthMonitor.reportFailure()
                            if (continuation.isActive) { continuation.resume(Triple(emptyList(), false, false)) }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            if (response.isSuccessful) {
                                networkHealthMonitor.reportSuccess()
                                val responseBody = try {
                                    response.body?.string()
                                } catch (e: IOException) {
                                    Log.e(TAG, "Error reading peer list from $peerListUrl: ${e.message}")
                                    if (continuation.isActive) { continuation.resume(Triple(emptyList(), false, false)) }
                                    return
                                }
                                // A blank body still counts as success and yields an empty peer
                                // list. Blank lines and IDs that fail isValidPeerId are dropped
                                // rather than failing the whole fetch.
                                val peerIds = if (responseBody.isNullOrBlank()) {
                                    emptyList()
                                } else {
                                    responseBody.lines()
                                        .map { it.trim() }
                                        .filter { it.isNotEmpty() }
                                        .filter { peerIdGenerator.isValidPeerId(it) }
                                }
                                if (continuation.isActive) { continuation.resume(Triple(peerIds, true, true)) }
                            } else {
                                // HTTP error — server exists but misbehaving
                                networkHealthMonitor.reportSuccess()
                                Log.w(TAG, "Non-success response from $peerListUrl: ${response.code}")
                                // The server was reachable, so the health monitor gets a success.
                                // The third value is still true, so the next candidate host is
                                // tried.
                                if (continuation.isActive) { continuation.resume(Triple(emptyList(), false, true)) }
                            }
                        }
                    }
                })
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation - it's intentional control flow
            throw e
        } catch (e: UnknownHostException) {
            // DNS failure - report to health monitor
            Log.w(TAG, "DNS failure fetching peer list from $peerListUrl: ${e.message}")
            networkHealthMonitor.reportFailure()
            Triple(emptyList(), false, true)
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching peer list from $peerListUrl: ${e.message}")
            networkHealthMonitor.reportFailure()
            Triple(emptyList(), false, false)
        }
    }

    // ===========================================
    // PRIVATE PEER DISCOVERY HELPERS
    // ===========================================

    /**
     * Parse a peer ID and extract its components.
     * @return DiscoveredPeer with extracted components, or null if invalid
     */
    private fun parsePeerId(peerId: String): DiscoveredPeer? {
        // userHash is uppercased so later comparisons do not depend on its case. A null publicKey
        // is allowed, but a null userHash or instanceName rejects the peer.
        if (!peerIdGenerator.isValidPeerId(peerId)) {
            return null
        }
        val userHash = peerIdGenerator.extractUserHash(peerId)?.uppercase()
        val instanceName = peerIdGenerator.extractInstanceName(peerId)
        val publicKey = peerIdGenerator.extractPublicKey(peerId)

        if (userHash == null || instanceName == null) {
            return null
        }

        return DiscoveredPeer(
            peerId = peerId,
            userHash = userHash,
            instanceName = instanceName,
            publicKey = publicKey
        )
    }

    /**
     * Compute peer diff by comparing current and previous peer lists.
     * @return Pair of (added peers, removed peers)
     */
    private fun computePeerDiff(
        currentPeers: List<DiscoveredPeer>,
        previousPeers: List<DiscoveredPeer>
    ): Pair<List<DiscoveredPeer>, List<DiscoveredPeer>> {
        // The diff is by exact peer ID, so a peer that only changed its ID shows up as one removal
        // plus one addition.
        val currentPeerIds = currentPeers.map { it.peerId }.toSet()
        val previousPeerIds = previousPeers.map { it.peerId }.toSet()

        val addedPeers = currentPeers.filter { it.peerId !in previousPeerIds }
        val removedPeers = previousPeers.filter { it.peerId !in currentPeerIds }

        return Pair(addedPeers, removedPeers)
    }

    /**
     * Match added/removed peers and remap each matched pair.
     * Matching strategies:
     * 1. Within-poll: same instance name, different peer ID → re-key
     * 2. Within-poll: same public key
     * 3. Cross-poll: public key matches a recently-removed peer → reconnection
     * @return Set of new peer IDs that were remaps
     */
    private suspend fun handlePeerRemapping(
        addedPeers: List<DiscoveredPeer>,
        removedPeers: List<DiscoveredPeer>
    ): Set<String> {
        // Match added to removed by instance name (first) or public key (second)
        val remainingRemoved = removedPeers.toMutableList()
        val remainingAdded = addedPeers.toMutableList()
        val matches = mutableListOf<Pair<DiscoveredPeer, DiscoveredPeer>>()

        // Passes 1 and 2 need both lists non-empty. Pass 3 still runs, because a removal and its
        // matching addition can arrive in different polls.
        if (addedPeers.isNotEmpty() && removedPeers.isNotEmpty()) {
            // Pass 1: Instance name matching
            for (removed in remainingRemoved.toList()) {
                val addedMatch = remainingAdded.find { it.instanceName == removed.instanceName }
                if (addedMatch != null) {
                    matches.add(removed to addedMatch)
                    remainingRemoved.remove(removed)
                    remainingAdded.remove(addedMatch)
                }
            }

            // Pass 2: Public key matching for remaining unmatched
            for (removed in remainingRemoved.toList()) {
                // Peers without a key are skipped, so two keyless peers are never paired with each
                // other.
                if (removed.publicKey.isNullOrEmpty()) continue
                val addedMatch = remainingAdded.find { it.publicKey == removed.publicKey }
                if (addedMatch != null) {
                    matches.add(removed to addedMatch)
                    remainingRemoved.remove(removed)
                    remainingAdded.remove(addedMatch)
                }
            }
        }

        // Pass 3: Cross-poll recently-removed matching (requires stateMutex for atomicity)
        val crossPoll = mutableListOf<Pair<DiscoveredPeer, DiscoveredPeer>>()
        stateMutex.withLock {
            val now = System.currentTimeMillis()

            // Store unmatched removed peers for future cross-poll matching
            for (removed in remainingRemoved) {
                val key = removed.publicKey
                if (!key.isNullOrEmpty()) {
                    // A later removal with the same key replaces the earlier entry.
                    recentlyRemovedPeers[key] = RemovedPeerEntry(removed, now)
                }
            }
            // Called while stateMutex is held. Mutex is not reentrant, so this must not lock
            // again.
            pruneRecentlyRemovedLocked()

            // Check unmatched added against recently-removed (atomic remove within lock
            // ensures a recently-removed peer is consumed by exactly one concurrent poll)
            for (added in remainingAdded) {
                val key = added.publicKey
                if (key.isNullOrEmpty()) continue
                val oldPeer = recentlyRemovedPeers.remove(key)
                if (oldPeer != null) {
                    crossPoll.add(oldPeer.peer to added)
                }
            }
        }
        matches.addAll(crossPoll)

        // remapPeer runs after the lock is released. Within-poll matches come first, then
        // cross-poll matches.
        matches.forEach { (old, new) -> remapPeer(old, new) }

        return matches.map { it.second.peerId }.toSet()
    }

        /**
     * Handle peer remap when a known peer reappears with a new instance name or nameHash.
     * Updates the nameHash field on the existing contact, stores the new public key,
     * and updates the in-memory messaging connection to the new relay peer ID.
     */
    private suspend fun remapPeer(oldPeer: DiscoveredPeer, newPeer: DiscoveredPeer) {
        // Find the contact: try by instance name first, then by nameHash
        val existing = contactRepository.getContactByInstanceName(oldPeer.instanceName)
            ?: contactRepository.getContactByNameHash(oldPeer.userHash)
            ?: return

        // An instance change without a public key cannot be remapped
        if (newPeer.instanceName != oldPeer.instanceName && newPeer.publicKey == null) return

        val hashChanged = newPeer.userHash != oldPeer.userHash
        if (hashChanged) {
            // Refuse to update the nameHash if the target nameHash is already owned by another contact.
            val contactForHash = contactRepository.getContactByNameHash(newPeer.userHash)
            if (contactForHash != null && contactForHash.id != existing.id) {
                Log.w("PeerDiscoveryService", "updateNameHash SKIP: target nameHash=${newPeer.userHash.take(8)} " +
                    "already owned by contact=${contactForHash.id.take(8)} (orphan=${existing.id.take(8)})")
                // Clear verification state left on the old instance
                verificationProgressTracker.get().clearState(oldPeer.instanceName)
            } else {
                // Update contact's nameHash
                contactRepository.updateNameHash(existing.id, newPeer.userHash)
            }
        }

        // Instance name changed — store the new public key, verifying it for trusted contacts.
        if (newPeer.instanceName != oldPeer.instanceName) {
            val newPublicKey = newPeer.publicKey ?: return
            if (existing.trusted) {
                contactRepository.verifyContactById(existing.id, newPeer.instanceName, newPublicKey)
            } else {
                contactRepository.storePeerDiscoveryInfo(existing.id, newPeer.instanceName, newPublicKey)
            }
        }

        // Clear the key-exchange sent flag for the old instance
        relayKeyExchangeService.clearSentFlag(oldPeer.instanceName)

        // Migrate any pending key-exchange messages from the old peer ID to the new peer ID
        relayKeyExchangeService.migratePending(oldPeer.peerId, newPeer.peerId)

        // Update in-memory messaging connection for new peer ID
        try {
            messagingConnectionManager.get().remapConnection(existing.id, newPeer.peerId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PeerDiscoveryService", "Failed to remap messaging connection for ${existing.alias?.take(12) ?: existing.id.take(12)}", e)
        }

        Log.i("PeerDiscoveryService", "Remapped peer: ${existing.alias?.take(12) ?: existing.id.take(12)} " +
                "old=${oldPeer.userHash.take(8)}... new=${newPeer.userHash.take(8)}...")
    }

        // MARK: Private Helpers

    // Drops entries removed more than 30 seconds ago
    private fun pruneRecentlyRemovedLocked() {
        val cutoff = System.currentTimeMillis()
        recentlyRemovedPeers.entries.removeAll { cutoff - it.value.removedAtMs > RECENTLY_REMOVED_TTL_MS }
    }

    /**
     * Update contacts' connection state and identity hints on every discovery cycle.
     *
     * Each contact is matched by nameHash, then by instanceName, then by stored
     * publicKey. Contacts without a nameHash are skipped.
     *
     * When a matched peer carries a `publicKey` that disagrees with the stored
     * `contact.publicKey`, the contact gets a `KeyChanged` marker and the rest of
     * the discovery-side update for that contact is skipped.
     */
    private suspend fun updateContactsFromDiscovery(
        availablePeers: List<DiscoveredPeer>,
        fetchSucceeded: Boolean,
    ) {
        // The contacts are read once per cycle. Checks below on connected, problems and publicKey
        // use this snapshot, not writes made earlier in the loop.
        val contacts = contactRepository.getAllContacts()
        Log.d(TAG, "Matching ${contacts.size} contacts against ${availablePeers.size} peers")
        for (contact in contacts) {
            // The uppercased nameHash is compared case-sensitively with peer userHash values.
            // Contacts without a nameHash never reach the instanceName or publicKey fallbacks.
            val hash = contact.nameHash?.uppercase() ?: continue
            val matchedBy: DiscoveredPeer? = hash.let { contactHash ->
                // Several instances may share a nameHash. Prefer the peer that carries
                // a `publicKey` so [applyDiscoveryUpdate] can set it on the contact.
                val candidates = availablePeers.filter { it.userHash == contactHash }
                // With several candidates, a peer with a non-empty publicKey wins over list order.
                candidates.firstOrNull { !it.publicKey.isNullOrEmpty() }
                    ?: candidates.firstOrNull()
            }
            // Fall back to matching by instanceName
            val fallbackMatch = if (matchedBy == null) {
                contact.instanceName?.let { storedName ->
                    availablePeers.find { it.instanceName == storedName }
                }
            } else null
            // Third fallback: match by stored publicKey.
            val pubKeyMatch = if (matchedBy == null && fallbackMatch == null) {
                val storedKey = contact.publicKey
                if (!storedKey.isNullOrBlank()) {
                    availablePeers.find { it.publicKey == storedKey }?.also { matchedPeer ->
                        // Backfill nameHash so future cycles match by the fast path.
                        val owner = contactRepository.getContactByNameHash(matchedPeer.userHash)
                        if (owner == null || owner.id == contact.id) {
                            contactRepository.updateNameHash(contact.id, matchedPeer.userHash)
                        }
                        contactRepository.storePeerDiscoveryInfo(
                            contact.id,
                            matchedPeer.instanceName,
                            matchedPeer.publicKey ?: storedKey,
                        )
                    }
                } else null
            } else null
            // Precedence is nameHash, then instanceName, then stored publicKey. At most one
            // fallback is computed.
            val effectiveMatch = matchedBy ?: fallbackMatch ?: pubKeyMatch
            Log.d(
                TAG,
                "Contact ${contact.id.take(8)}...: nameHash=${hash.take(8)}... " +
                    "matched=${effectiveMatch != null} publicKey=${contact.publicKey?.take(8) ?: "null"} " +
                    "peerHashes=${availablePeers.map { it.userHash.take(8) }}"
            )

            // T1 no-match tracking. When a contact has no matching peer and is
            // still unverified, bump the consecutive no-match counter. After 10
            // consecutive misses the counter is cleared and the contact's timeout
            // counter is incremented. The counter is reset when the peer reappears.
            if (!contact.trusted && effectiveMatch == null && availablePeers.size >= 2) {
                // Misses are counted only for untrusted contacts and only when discovery returned
                // at least two peers. A contact with problems set to VerificationStuck is never
                // counted.
                if (contact.problems == "VerificationStuck") {
                    // Contact already flagged VerificationStuck; do not count misses.
                } else {
                    // For example, the 10th consecutive qualifying miss yields 10: the entry is
                    // dropped and the contact's timeout counter is raised by 3.
                    val currentCount = stateMutex.withLock {
                        val current = t1NomatchCounts[contact.id] ?: 0
                        t1NomatchCounts[contact.id] = current + 1
                        current + 1
                    }
                    if (currentCount >= T1_NOMATCH_THRESHOLD) {
                        // The entry is removed before the increment, so the next count restarts
                        // from zero even if the increment throws.
                        stateMutex.withLock { t1NomatchCounts.remove(contact.id) }
                        try {
                            contactRepository.incrementConsecutiveTimeouts(contact.id, 3)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Ignored; counting restarts from zero.
                        }
                    }
                }
            } else if (effectiveMatch != null) {
                stateMutex.withLock { t1NomatchCounts.remove(contact.id) }
            }

            // A miss changes connection state only when the fetch succeeded and the contact is
            // connected. It is also skipped outside recovery cooldown's exception.
            if (effectiveMatch == null) {
                // Peer not in current discovery: only treat it as offline when the fetch
                // succeeded, so a failed fetch doesn't flip contacts offline. Offline
                // detection is skipped during recovery cooldown.
                if (fetchSucceeded && contact.connected && !networkHealthMonitor.isInRecoveryCooldown) {
                    // Passive offline detection uses nameHash as the identity key.
                    // When nameHash is absent, fall back to a direct markDisconnected.
                    val localKey = contact.nameHash?.uppercase()
                    if (localKey != null) {
                        // Offline goes through the presence manager's grace period rather than an
                        // immediate disconnect.
                        peerPresenceManager.get().schedulePeerOffline(localKey)
                    } else {
                        contactRepository.markDisconnectedIfConnected(contact.id)
                    }
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Contact going offline via discovery (grace period): id=${contact.id.take(8)}...")
                    }
                } else if (fetchSucceeded && contact.connected && networkHealthMonitor.isInRecoveryCooldown) {
                    Log.d(TAG, "Skipping offline detection during recovery cooldown: id=${contact.id.take(8)}...")
                }
                continue
            }

            val matched = effectiveMatch // local val for smart-cast safety
            // Backfill nameHash if the match did not come from nameHash
            if (matchedBy == null && matched.userHash != hash) {
                // Target nameHash may already be linked to ANOTHER contact. In that
                // case do NOT call updateNameHash.
                val existing = contactRepository.getContactByNameHash(matched.userHash)
                // A nameHash stays with at most one contact. The backfill happens only when no
                // contact owns it or this contact already does.
                if (existing == null || existing.id == contact.id) {
                    contactRepository.updateNameHash(contact.id, matched.userHash)
                } else {
                    Log.w(
                        TAG,
                        "updateNameHash SKIP: target nameHash=${matched.userHash.take(8)} " +
                            "already owned by contact=${existing.id.take(8)} " +
                            "(orphan=${contact.id.take(8)})"
                    )
                    // The old verification state for this instanceName no longer maps; clear it.
                    verificationProgressTracker.get().clearState(matched.instanceName)
                }
            }

            // Anchor enforcement: discovery MUST NOT overwrite an existing publicKey.
            // If the peer's publicKey disagrees with the stored one, surface the
            // marker and skip the state update while awaiting KeyContinuity.
            val storedKey = contact.publicKey
            val peerKey = matched.publicKey
            // A mismatch needs both keys non-empty. An empty stored key is not a mismatch, so a
            // discovered key can reach applyDiscoveryUpdate below.
            if (!storedKey.isNullOrEmpty() &&
                !peerKey.isNullOrEmpty() &&
                storedKey != peerKey
            ) {
                Log.w(
                    TAG,
                    "PIN_MISMATCH discovery contact=${contact.id.take(8)} " +
                        "stored=${storedKey.take(8)} got=${peerKey.take(8)} — " +
                        "awaiting KeyContinuity",
                )
                // Avoid redundant DB writes on every discovery cycle
                // while the peer holds at a new key.
                if (contact.problems != "KeyChanged") {
                    try {
                        contactRepository.updateProblems(contact.id, "KeyChanged")
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "PIN_MISMATCH problems-update failed: ${e.message}")
                    }
                }
                // Skipping here leaves the connection status, reconnection side effects and
                // applyDiscoveryUpdate untouched for this contact until the keys agree again.
                continue
            }

            // Taken from the snapshot before updateConnectionStatus, so the block below runs once
            // per offline-to-online transition seen by discovery.
            val wasOffline = !contact.connected
            if (wasOffline) {
                contactRepository.updateConnectionStatus(contact.id, true)

                // Reconnection side effects run only for a trusted contact, when both the stored
                // and the discovered keys are present; an untrusted one is handled below.
                if (contact.trusted && !contact.publicKey.isNullOrEmpty() && !matched.publicKey.isNullOrEmpty()) {
                    // Auto-establish WebSocket for reconnected peers
                    try {
                        messagingConnectionManager.get().ensureConnection(contact.id)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "Auto-establish failed for ${contact.id.take(8)}...", e)
                    }
                    sendRelayKeyToVerifiedPeers(listOf(matched))
                    val alias = contact.alias ?: contact.id
                    InstanceVerifiedEvent.create(alias, matched.instanceName)?.let {
                        instanceVerifiedEmitter.emitVerified(it)
                    }
                }
            }

            // Peer already online — force relay key resend if never exchanged
            if (!wasOffline && !contact.publicKey.isNullOrEmpty() && contact.connected) {
                // The sent flag is cleared first so the relay key resend is not treated as already
                // sent. This repeats every cycle while relayKey stays blank.
                if (contact.relayKey.isNullOrBlank() && matched.instanceName.isNotEmpty()) {
                    relayKeyExchangeService.clearSentFlag(matched.instanceName)
                    sendRelayKeyToVerifiedPeers(listOf(matched))
                }
            }

            if (effectiveMatch != null && !contact.trusted) {
                val pk = effectiveMatch.publicKey
                if (pk.isNullOrEmpty()) {
                    // Server returned a peer with no public key.
                    recordNoPublicKeySkip(contact)
                } else {
                    // A failure anywhere in this block skips its remaining steps for this contact.
                    // The loop still moves on to the next contact.
                    try {
                        // The last argument is true only when the match came through nameHash.
                        applyDiscoveryUpdate(
                            contact,
                            effectiveMatch.instanceName,
                            pk,
                            matchedBy != null,
                        )
                        if (matchedBy == null || pk.length != EXPECTED_PUBLIC_KEY_LEN) continue
                        val alias = contact.alias ?: contact.id
                        InstanceVerifiedEvent.create(alias, effectiveMatch.instanceName)?.let {
                            instanceVerifiedEmitter.emitVerified(it)
                        }
                        relayKeyExchangeService.clearSentFlag(effectiveMatch.instanceName)
                        try {
                            messagingConnectionManager.get().ensureConnection(contact.id)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.w(TAG, "Auto-establish failed for ${contact.id.take(8)}...", e)
                        }
                        sendRelayKeyToVerifiedPeers(listOf(effectiveMatch))
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to verify contact id=${contact.id.take(8)}...", e)
                    }
                }
            }
        }
    }

    private fun recordNoPublicKeySkip(contact: Contact) {
        val now = System.currentTimeMillis()
        val key = contact.id
        // Audit at most once every five minutes per contact.
        val claimed = lastNoPublicKeySkipLogMs.compute(key) { _, old ->
            if (old != null && now - old < 5 * 60 * 1000L) {
                old
            } else {
                now
            }
        }
        // compute is atomic per key and returns the stored value, so only the call that wrote its
        // own timestamp audits; a throttled call gets the older time back.
        if (claimed == null || claimed != now) return
        val attemptId = auditNarrator.startAttempt()
        // Uses the contact id when there is no name hash; a blank value is not recorded.
        val peerHash = contact.nameHash ?: contact.id
        if (peerHash.isNotBlank()) {
            auditNarrator.recordPeerHashPrefix(attemptId, peerHash)
        }
        auditNarrator.finishWithFailure(attemptId, FailureClass.PEER_PUBLIC_KEY_EMPTY)
    }

    private suspend fun sendRelayKeyToVerifiedPeers(peers: List<DiscoveredPeer>) {
        peers.forEach { peer ->
            if (peer.publicKey.isNullOrEmpty()) return@forEach
            // Instance name is tried before name hash; peers without a matching contact are
            // skipped.
            val contact = contactRepository.getContactByInstanceName(peer.instanceName)
                ?: contactRepository.getContactByNameHash(peer.userHash)
                ?: return@forEach
            if (contact.publicKey.isNullOrEmpty()) return@forEach

            try {
                relayKeyExchangeService.sendRelayKeyToPeer(
                    contactId = contact.id,
                    peerId = peer.peerId,
                    recipientPublicKey = peer.publicKey,
                    instanceName = peer.instanceName,
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine stops instead of logging it as a send failure
                // and moving on.
                throw e
            } catch (e: Exception) {
                // One peer's failure is only logged, so the loop goes on; just the first 8
                // characters of the instance name are logged.
                Log.w(
                    "PeerDiscoveryService",
                    "Failed to send relay key to ${peer.instanceName.take(8)}...",
                    e,
                )
            }
        }
    }

    data class DiscoveredPeer(
        val peerId: String,
        val userHash: String,
        val instanceName: String,
        val publicKey: String?
    )

    data class RemovedPeerEntry(
        val peer: DiscoveredPeer,
        val removedAtMs: Long = System.currentTimeMillis()
    )

    private suspend fun applyDiscoveryUpdate(
        contact: Contact,
        instanceName: String,
        publicKey: String,
        isHashMatch: Boolean
    ) {
        // Each branch below closes the audit attempt with a terminal call.
        val auditId = auditNarrator.startAttempt()

        // Only public keys of exactly 588 characters are accepted.
        if (publicKey.length != EXPECTED_PUBLIC_KEY_LEN) {
            android.util.Log.w(TAG, "discovery skip: publicKey length=${publicKey.length} != $EXPECTED_PUBLIC_KEY_LEN contact=${contact.id.take(8)}")
            // Close the audit row before dropping the update.
            auditNarrator.finishWithFailure(auditId, FailureClass.PEER_PUBLIC_KEY_EMPTY)
            return
        }

        if (!contact.trusted && isHashMatch) {
            // First-time trust acquisition on a matching hash.
            contactRepository.verifyContactById(contact.id, instanceName, publicKey)
            auditNarrator.recordStep(auditId, VerificationStepKind.T1_HASH_ELEVATION)
            auditNarrator.finishWithSuccess(auditId)
        } else if (contact.trusted) {
            // Endpoint refresh for already-TRUSTED peer (changed Instance name or pubkey).
            contactRepository.verifyContactById(contact.id, instanceName, publicKey)
            auditNarrator.finishAbandoned(auditId)
        } else {
            contactRepository.storePeerDiscoveryInfo(
                contactId = contact.id,
                instanceName = instanceName,
                publicKey = publicKey
            )
            // Cache-only write — no verification decision was made, so abandon
            // the audit row.
            auditNarrator.finishAbandoned(auditId)
        }

        if (isHashMatch || contact.trusted) {
            // S3 recovery: a trusted peer with keys but no acknowledgement yet gets S3 armed,
            // unless it is flagged as stuck or its timeout breaker is open.
            try {
                val fresh = contactRepository.getContact(contact.id)
                if (fresh != null && fresh.trusted &&
                    !fresh.relayKey.isNullOrBlank() &&
                    !fresh.publicKey.isNullOrBlank() &&
                    fresh.lastAckReceivedAt == null &&
                    fresh.problems != "VerificationStuck" &&
                    !HandshakePolicy.isCircuitOpen(fresh.consecutiveTimeouts)
                ) {
                    bilateralHandshakeService.get().onReachedS3(fresh)
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w(TAG, "post-T1 S3-recovery failed for ${contact.id.take(8)}: ${e.message}")
            }
        }
    }

}
