package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.SignalingConfig
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
    private val okHttpClient: OkHttpClient,
    private val networkHealthMonitor: NetworkHealthMonitor
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    companion object {
        private const val TAG = "PeerDiscoveryService"
        private const val PEER_LIST_PATH = "/server/peerjs/peers"
    }

    private val stateMutex = Mutex()

    // publicKey -> peer that disappeared without being matched in the same poll
    // Protected by stateMutex
    private val recentlyRemovedPeers = mutableMapOf<String, RemovedPeerEntry>()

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
                                val responseBody = response.body?.string()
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
            val removedIter = remainingRemoved.toList()
            for (removed in removedIter) {
                val addedMatch = remainingAdded.find { it.instanceName == removed.instanceName }
                if (addedMatch != null) {
                    matches.add(removed to addedMatch)
                    remainingRemoved.remove(removed)
                    remainingAdded.remove(addedMatch)
                }
            }

            // Pass 2: Public key matching for remaining unmatched
            val removedIter2 = remainingRemoved.toList()
            for (removed in removedIter2) {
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
}
