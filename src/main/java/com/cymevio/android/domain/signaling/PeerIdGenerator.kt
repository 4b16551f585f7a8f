/*
 * Contract for building a peer ID from a user hash, instance name and public key, and for parsing,
 * scoring and validating such IDs; extractors return null when the ID cannot be read.
 */
package com.cymevio.android.domain.signaling

interface PeerIdGenerator {
    fun generatePeerId(userHash: String, instanceName: String, publicKey: String): String
    fun createInstanceIdentifier(): String
    fun extractUserHash(peerId: String): String?
    fun extractPerformanceScore(peerId: String): Int?
    fun extractInstanceName(peerId: String): String?
    fun extractPublicKey(peerId: String): String?
    fun isValidPeerId(peerId: String): Boolean
}
