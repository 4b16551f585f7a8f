package com.cymevio.android.service.signaling

/**
 * Represents an online peer.
 *
 * @property peerId The peer's current peerId
 * @property userHash User hash extracted from the peerId
 * @property instanceName Instance name from the peerId
 * @property publicKey The peer's public key, if known
 */
data class OnlinePeer(
    val peerId: String,
    val userHash: String,
    val instanceName: String,
    val publicKey: String?
)
