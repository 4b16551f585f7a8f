/*
 * Room access for nonces already seen per peer instance and sid, kept for the replay window. A
 * nonce counts as seen only when peerInstance, sid and nonce all match, and each row carries an
 * expiresAt after which deleteExpired reclaims it.
 */
package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cymevio.android.data.local.database.entities.VerifySeenNonceEntity

@Dao
interface VerifySeenNonceDao {

    /**
     * IGNORE leaves any conflicting row in place, and Room then returns -1 instead of a row id, so
     * a -1 result means nothing was written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: VerifySeenNonceEntity): Long

    @Query(
        "SELECT EXISTS(" +
            "SELECT 1 FROM verify_seen_nonces " +
            "WHERE peerInstance = :peerInstance AND sid = :sid AND nonce = :nonce" +
        ")"
    )
    suspend fun exists(peerInstance: String, sid: String, nonce: String): Boolean

    /** Reclaim nonces that have aged out of the replay window. */
    @Query("DELETE FROM verify_seen_nonces WHERE expiresAt < :nowMillis")
    suspend fun deleteExpired(nowMillis: Long): Int

    /**
     * Returns the number of rows removed for that peer, across all its sids.
     */
    @Query("DELETE FROM verify_seen_nonces WHERE peerInstance = :peerInstance")
    suspend fun deleteForPeer(peerInstance: String): Int

    @Query("DELETE FROM verify_seen_nonces")
    suspend fun clear()
}
