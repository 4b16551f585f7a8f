/*
 * Room table of group membership, one row per (groupId, contactId), covering the member's role,
 * join and leave times, key versions, aliases and the invite and re-welcome counters.
 * membershipState holds one of the STATE_ integers, and role holds one of the ROLE_ strings. The
 * indices serve lookups of a group's members by state and of a member by inviteNonce. equals and
 * hashCode are overridden so that the inviteNonce array is compared by content rather than by
 * reference.
 */
package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.Index
import java.util.Objects

/**
 * Persists group membership state.
 */
@Entity(
    tableName = "group_members",
    primaryKeys = ["groupId", "contactId"],
    indices = [Index(value = ["groupId", "membershipState"]), Index(value = ["inviteNonce"])]
)
/**
 * Only the identity fields, role, joinedAt and keyVersion lack defaults. A row built without
 * invite data is therefore STATE_ACTIVE, with zero attempts and null invite fields.
 */
data class GroupMemberEntity(
    val groupId: String,
    val contactId: String,
    /**
     * Invariant: role is persisted as canonical string.
     */
    val role: String,
    val joinedAt: Long,
    val leftAt: Long? = null,
    val keyVersion: Int,
    val joinedAtEpoch: Long = 0L,
    val alias: String? = null,
    val localAlias: String? = null,
    /**
     * Invariant: membershipState stores invite lifecycle.
     */
    val membershipState: Int = STATE_ACTIVE,
    val inviteNonce: ByteArray? = null,
    val inviteId: String? = null,
    val invitedAtMs: Long? = null,
    val expiresAtMs: Long? = null,
    val cooldownUntilMs: Long? = null,
    val inviteAttempts: Int = 0,
    val lastInviteAtMs: Long? = null,
    val confirmedEpoch: Long? = null,
    val rewelcomeEpoch: Long? = null,
    val rewelcomeAttempts: Int = 0,
    val lastRewelcomeAtMs: Long? = null
) {
    /**
     * Every constructor property takes part in the comparison. Only inviteNonce needs
     * contentEquals, which treats two null nonces as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupMemberEntity) return false
        return groupId == other.groupId &&
            contactId == other.contactId &&
            role == other.role &&
            joinedAt == other.joinedAt &&
            leftAt == other.leftAt &&
            keyVersion == other.keyVersion &&
            joinedAtEpoch == other.joinedAtEpoch &&
            alias == other.alias &&
            localAlias == other.localAlias &&
            membershipState == other.membershipState &&
            inviteNonce.contentEquals(other.inviteNonce) &&
            inviteId == other.inviteId &&
            invitedAtMs == other.invitedAtMs &&
            expiresAtMs == other.expiresAtMs &&
            cooldownUntilMs == other.cooldownUntilMs &&
            inviteAttempts == other.inviteAttempts &&
            lastInviteAtMs == other.lastInviteAtMs &&
            confirmedEpoch == other.confirmedEpoch &&
            rewelcomeEpoch == other.rewelcomeEpoch &&
            rewelcomeAttempts == other.rewelcomeAttempts &&
            lastRewelcomeAtMs == other.lastRewelcomeAtMs
    }

    /**
     * Passes inviteNonce.contentHashCode() instead of the array itself, so equal nonces hash
     * equally. A null nonce gives 0.
     */
    override fun hashCode(): Int = Objects.hash(
        groupId, contactId, role, joinedAt, leftAt, keyVersion, joinedAtEpoch, alias, localAlias,
        membershipState, inviteNonce.contentHashCode(), inviteId, invitedAtMs, expiresAtMs,
        cooldownUntilMs, inviteAttempts, lastInviteAtMs, confirmedEpoch, rewelcomeEpoch,
        rewelcomeAttempts, lastRewelcomeAtMs
    )

    /**
     * The state values 0 to 3 are written unchanged to the membershipState column, and the role
     * strings are written unchanged to role. Nothing in this class rejects a value outside these
     * constants.
     */
    companion object {
        const val STATE_ACTIVE = 0
        const val STATE_PENDING = 1
        const val STATE_DECLINED = 2
        const val STATE_EXPIRED = 3

        const val ROLE_ADMIN = "ADMIN"
        const val ROLE_MEMBER = "MEMBER"
    }
}
