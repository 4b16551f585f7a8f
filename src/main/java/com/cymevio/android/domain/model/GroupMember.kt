package com.cymevio.android.domain.model

// ── Group member ──
data class GroupMember(
    val groupId: String,
    val contactId: String,
    /** ROLE_ADMIN or ROLE_MEMBER */
    val role: String,
    /** Timestamp of join (Unix ms). */
    val joinedAt: Long,
    /** Set when the member has left or been removed. Null while active. */
    val leftAt: Long? = null,
    /** Key version associated with this member. */
    val keyVersion: Int,
    /** Epoch when this member joined. */
    val joinedAtEpoch: Long = 0L,
    /** Display name for this member. Null until one is known. */
    val alias: String? = null,
    /** Locally-assigned alias that overrides [alias] for this member.
     *  Null means "use [alias]". */
    val localAlias: String? = null,
    /** Membership state:
     *  0=active (full member), 1=pending (invite received, awaiting accept/decline),
     *  2=declined (user declined invite),
     *  3=expired (invite elapsed without response). */
    val membershipState: Int = STATE_ACTIVE,
    /** Unix ms when this pending invite expires. Null when not pending. */
    val expiresAtMs: Long? = null,
    /** Cooldown expiry timestamp (Unix ms). Null when not in cooldown. */
    val cooldownUntilMs: Long? = null,
    /** Epoch at which this member's welcome envelope was confirmed received.
     *  Null = no confirmation received yet. */
    val confirmedEpoch: Long? = null,
    /** Epoch of the most recent re-welcome dispatched to this member.
     *  Null = no re-welcome sent. */
    val rewelcomeEpoch: Long? = null,
    /** Number of re-welcome attempts since last confirmation. */
    val rewelcomeAttempts: Int = 0,
    /** Timestamp (Unix ms) of last re-welcome dispatch. Null = none sent. */
    val lastRewelcomeAtMs: Long? = null
) {
    /**
     * Both checks are needed: a member counts as active only when it has not left and its
     * membership state is STATE_ACTIVE, so pending, declined and expired members are never active
     * even with a null leftAt.
     */
    val isActive: Boolean get() = leftAt == null && membershipState == STATE_ACTIVE
    /** True when this member has been invited but not yet accepted/declined. */
    val isPending: Boolean get() = membershipState == STATE_PENDING
    companion object {
        /**
         * The role field holds one of these two strings.
         */
        const val ROLE_ADMIN = "ADMIN"
        const val ROLE_MEMBER = "MEMBER"
        /**
         * These values must stay in step with the 0 to 3 states listed on membershipState.
         */
        const val STATE_ACTIVE = 0
        const val STATE_PENDING = 1
        const val STATE_DECLINED = 2
        const val STATE_EXPIRED = 3
    }
}
