package com.cymevio.android.domain.repository

/**
 * Domain-layer contract for the on-demand peer-discovery scanner.
 */
interface PeerDiscoveryRepository {

    /**
     * Run an on-demand scan sweep.
     */
    suspend fun discoverNow()

    /**
     * Look up a discovered peer by [userHash] without triggering a new
     * scan.
     */
    fun getDiscoveredPeer(userHash: String): DiscoveredPeerInfo?
}
