package com.cymevio.android.domain.model

/**
 * Result of sending a pending invite: either it was [Sent], or it was
 * [Skipped] for a [Reason].
 */
sealed interface PendingInviteOutcome {
    /** The invite was sent. */
    data object Sent : PendingInviteOutcome

    /**
     * The send was blocked. [cooldownUntilMs] is optional and defaults to null.
     */
    data class Skipped(
        val reason: Reason,
        val cooldownUntilMs: Long? = null,
    ) : PendingInviteOutcome

    /** Known reasons an invite can be skipped. */
    enum class Reason {
        /**
         * Adding a constant breaks every exhaustive when over Reason until that expression gains a
         * matching branch.
         */
        ALREADY_MEMBER,
        ALREADY_PENDING,
        COOLDOWN_ACTIVE,
        OUTSTANDING_CAP_REACHED,
    }
}
