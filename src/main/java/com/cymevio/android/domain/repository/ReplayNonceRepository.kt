package com.cymevio.android.domain.repository

interface ReplayNonceRepository {
    /**
     * Entries are identified by peerInstance, sid and nonce together. recordSeen takes the same
     * three values.
     */
    suspend fun isSeen(peerInstance: String, sid: String, nonce: String): Boolean
    suspend fun recordSeen(peerInstance: String, sid: String, nonce: String, nowMillis: Long, ttlMillis: Long)
    suspend fun purgeExpired(nowMillis: Long): Int

    /**
     * Clear all cached nonces for a specific peer instance.
     */
    suspend fun clearForPeer(peerInstance: String)

    /**
     * Wipe every stored nonce.
     */
    suspend fun clearAll()
}
