/*
 * Maps one row of the Room "contacts" table to an immutable data class, so changes are made by
 * building a new instance, for example with copy(). Several properties map to columns with
 * different names, such as connected to connection_status, relayKey to relay_instance_name and
 * ackNonce to last_verified_nonce, so raw SQL must use the column names. A new instance gets
 * createdAt from the clock when it is built, and problems starts as "Unverified".
 */
package com.cymevio.android.data.local.database.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The id is the only primary key, so no two rows can share an id.
 */
@Entity(tableName = "contacts", primaryKeys = ["id"])
data class ContactEntity(
    val id: String,
    val alias: String? = null,
    val code: String? = null,
    @ColumnInfo(name = "name_hash") val nameHash: String? = null,
    @ColumnInfo(name = "instance_name") val instanceName: String? = null,
    @ColumnInfo(name = "public_key") val publicKey: String? = null,
    val trusted: Boolean = false,
    @ColumnInfo(name = "trust_score") val trustScore: Int = 0,
    @ColumnInfo(name = "connection_status") val connected: Boolean = false,
    @ColumnInfo(name = "last_viewed_message_id") val lastViewedMessageId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val unreadCount: Int = 0,
    @ColumnInfo(name = "is_muted") val isMuted: Boolean = false,
    @ColumnInfo(name = "is_pinned") val isPinned: Boolean = false,
    @ColumnInfo(name = "pinned_at") val pinnedAt: Long? = null,
    @ColumnInfo(name = "relay_instance_name") val relayKey: String? = null,
    @ColumnInfo(name = "forwarding_key") val forwardingPublicKey: String? = null,
    val problems: String? = "Unverified",
    @ColumnInfo(name = "birth_date") val birthDate: Long? = null,
    @ColumnInfo(name = "expiration_mode") val expirationMode: String? = null,
    @ColumnInfo(name = "expiration_duration") val expirationDuration: Double? = null,
    @ColumnInfo(name = "last_ack_timestamp") val lastAckReceivedAt: Long? = null,
    @ColumnInfo(name = "last_verified_nonce") val ackNonce: String? = null,
    val pinnedOutOfBand: Boolean = false,
    @ColumnInfo(name = "pinned_key_rotation_at") val lastRotationAt: Long? = null,
    @ColumnInfo(name = "consecutive_timeouts") val consecutiveTimeouts: Int = 0,
    // Columns that only ContactDao's queries read and write.
    val verified: Boolean = false,
    @ColumnInfo(name = "verification_error") val verificationError: String? = null,
    @ColumnInfo(name = "pending_code_reset") val pendingCodeReset: Boolean = false
) {
    // expirationMode is stored as a free String, so Room does not limit it to these values.
    companion object {
        const val EXPIRATION_BURN_ON_READ = "burn_on_read"
        const val EXPIRATION_TIMED = "timed"
        const val EXPIRATION_CUSTOM = "custom"
    }
}
