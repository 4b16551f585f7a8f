/*
 * Holds a discovered peer's identifiers; only publicKey may be null.
 */
package com.cymevio.android.domain.repository

data class DiscoveredPeerInfo(
    val userHash: String,
    val instanceName: String,
    val publicKey: String?
)
