package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.repository.DiscoveredPeerInfo
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.signaling.SignalingConfig
import com.cymevio.android.util.InstanceCode
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

@Singleton
class PeerDiscoveryService @Inject constructor(
    private val apiService: SignalingApiService,
    private val userRepository: UserRepository,
    private val contactRepository: ContactRepository,
    private val peerRemappingRepository: PeerRemappingRepository,
    private val encryptedContext: EncryptedContext,
    private val networkHealthMonitor: NetworkHealthMonitor
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    companion object {
        private const val TAG = "PeerDiscoveryService"
        private const val DEBUG = com.cymevio.android.BuildConfig.DEBUG

        // Require 2 consecutive misses before marking peer offline
        internal const val MISSES_BEFORE_OFFLINE = 2

        // TTL for recently removed peer entries
        internal val RECENTLY_REMOVED_TTL_MS = 60_000L // 60 seconds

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
     * SupervisorJob keeps one failed child from cancelling the scope, so later stop() calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    private val stateMutex = Mutex()
    private var discoveryJob: Job? = null
    private var isStarted = false
    private var currentServerHost: String? = null
    private var previousPeerList: List<DiscoveredPeer> = emptyList()

    /**
     * Recently removed peers keyed by instance name, used for peer remapping.
     * ConcurrentHashMap provides thread-safe concurrent access.
     */
    private val recentlyRemovedPeers = java.util.concurrent.ConcurrentHashMap<String, RemovedPeerEntry>()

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
     * Discovered peer information
     */
    data class DiscoveredPeer(
        val userHash: String,
        val instanceName: String,
        val publicKey: String
    )

}
