package com.cymevio.android.domain.repository

/**
 * Port for clearing per-peer handshake state keyed by instance name.
 */
interface PeerHandshakeStateCleaner {
    /** Drop every cache entry keyed by [priorInstanceName]. */
    suspend fun clearStateForPeer(priorInstanceName: String)
}
