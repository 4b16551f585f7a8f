/*
 * Records and checks verify nonces, keyed by peer instance, session id and nonce, and stores each
 * with a first-seen time and an expiry. Writes go through recordSeen, which prunes expired rows
 * before inserting, while reads through isSeen only ask the DAO whether the key exists.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.dao.VerifySeenNonceDao
import com.cymevio.android.data.local.database.entities.VerifySeenNonceEntity
import com.cymevio.android.domain.repository.ReplayNonceRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Verify nonce dedup per peer instance and session.
 *
 * Expired rows are swept before each insert.
 */
@Singleton
class ReplayNonceRepositoryImpl @Inject constructor(
    private val dao: VerifySeenNonceDao
) : ReplayNonceRepository {

    override suspend fun recordSeen(
        peerInstance: String,
        sid: String,
        nonce: String,
        nowMillis: Long,
        ttlMillis: Long
    ) {
        // Sweeping first keeps the table from growing between explicit purges. The new row expires
        // at nowMillis plus ttlMillis, so now 1,000,000 with a ttl of 300,000 gives 1,300,000.
        dao.deleteExpired(nowMillis)
        dao.insert(
            VerifySeenNonceEntity(
                peerInstance = peerInstance,
                sid = sid,
                nonce = nonce,
                firstSeenAt = nowMillis,
                expiresAt = nowMillis + ttlMillis
            )
        )
    }

    /**
     * No time is passed here, so any expiry filtering depends on the DAO query or on an earlier
     * sweep.
     */
    override suspend fun isSeen(peerInstance: String, sid: String, nonce: String): Boolean =
        dao.exists(peerInstance, sid, nonce)

    override suspend fun clearForPeer(peerInstance: String) {
        dao.deleteForPeer(peerInstance)
    }

    /**
     * Returns the Int the DAO reports for this sweep.
     */
    override suspend fun purgeExpired(nowMillis: Long): Int = dao.deleteExpired(nowMillis)

    override suspend fun clearAll() {
        dao.clear()
    }
}
