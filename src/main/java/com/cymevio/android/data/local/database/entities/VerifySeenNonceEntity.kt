/*
 * Room entity recording nonces seen per peer instance and sid; the three-column primary key keeps
 * each triple unique, and expiresAt is indexed for lookups by expiry.
 */
package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "verify_seen_nonces",
    primaryKeys = ["peerInstance", "sid", "nonce"],
    indices = [Index("expiresAt")]
)
data class VerifySeenNonceEntity(
    val peerInstance: String,
    val sid: String,
    val nonce: String,
    val firstSeenAt: Long,
    val expiresAt: Long
)
