package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerIdFormat

/**
 * Peer identity helpers for call matching.
 *
 * Peer ids match when equal, or when both carry the same instance name.
 */
object CallPeerIdentity {

    /** Non-empty peer ids must match exactly or share the same instance name. */
    fun samePeer(a: String?, b: String?): Boolean {
        // Null or empty never matches, even when both ids are empty.
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false

        if (a == b) return true

        // An id with no extractable instance name matches only by exact equality.
        val instanceA = PeerIdFormat.extractInstanceName(a) ?: return false
        val instanceB = PeerIdFormat.extractInstanceName(b) ?: return false
        return instanceA == instanceB
    }

    /**
     * Resolve the live peer id for the instance named in [offerPeerId].
     * Uses [livePeerIdForInstance] when it returns a non-empty id; otherwise keeps [offerPeerId].
     */
    fun resolveCurrentPeerId(
        offerPeerId: String,
        livePeerIdForInstance: (String) -> String?
    ): String {
        val instanceName = PeerIdFormat.extractInstanceName(offerPeerId) ?: return offerPeerId
        // An empty live id counts as missing and falls back to the offer's id.
        return livePeerIdForInstance(instanceName)?.takeIf { it.isNotEmpty() } ?: offerPeerId
    }
}
