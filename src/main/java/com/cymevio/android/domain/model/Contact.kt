package com.cymevio.android.domain.model

data class Contact(
    val id: String,
    val alias: String? = null,
    val code: String? = null,
    val nameHash: String? = null,
    val instanceName: String? = null,
    val publicKey: String? = null,
    val trusted: Boolean = false,
    val trustScore: Int = 0,
    val connected: Boolean = false,
    val lastViewedMessageId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val pinnedAt: Long? = null,
    val unreadCount: Int = 0,
    val relayKey: String? = null,
    val forwardingPublicKey: String? = null,  // Contact's forwarding inbox key
    val problems: String? = null,
    val birthDate: Long? = null,
    val expirationMode: ExpirationMode? = null,  // Default expiration for new DMs
    val expirationDurationSeconds: Double? = null,  // Custom expiration duration
    // Bilateral liveness: the last time we received a heartbeat ack from this
    // contact; the nonce we most recently sent; whether the key was pinned
    // out-of-band; the last time this contact's key was rotated; and how many
    // rounds in a row timed out.
    val lastAckReceivedAt: Long? = null,
    val ackNonce: String? = null,
    val pinnedOutOfBand: Boolean = false,
    val lastRotationAt: Long? = null,
    val consecutiveTimeouts: Int = 0
) {
    /**
     * A blank alias counts as absent, so an alias of "  " displays the id instead.
     */
    val displayName: String
        get() = alias?.takeIf { it.isNotBlank() } ?: id

    /**
     * An empty or whitespace-only key is treated the same as no key.
     */
    val hasPublicKey: Boolean
        get() = !publicKey.isNullOrBlank()

    /**
     * Trusted and a relay key has been received. Does not require a
     * confirmed heartbeat ack; see [isFullyVerified] for that.
     */
    val isMutuallyVerified: Boolean
        get() = trusted && relayKey.isNullOrBlank().not()

    /**
     * Mutual verification plus at least one received ack.
     */
    val isFullyVerified: Boolean
        get() = isMutuallyVerified && lastAckReceivedAt != null

    /**
     * Three-way trust badge: failed when verification is stuck, verified
     * when fully verified, pending otherwise.
     */
    val trustDisplayState: TrustDisplayState
        get() = when {
            // Checked before isFullyVerified, so a stuck contact shows FAILED even if it is
            // trusted, has a relay key and has received an ack. The match is exact equality on
            // problems, so any other value falls through.
            problems == PROBLEM_VERIFICATION_STUCK -> TrustDisplayState.FAILED
            isFullyVerified -> TrustDisplayState.VERIFIED
            else -> TrustDisplayState.PENDING
        }

    companion object {
        /**
         * Problem recorded when a contact's key no longer matches the
         * expected one.
         */
        const val PROBLEM_KEY_CHANGED = "KeyChanged"

        /**
         * Problem a newly created contact starts with: no verification yet.
         */
        const val PROBLEM_UNVERIFIED = "Unverified"

        /**
         * Verification has stopped succeeding; shown as a failed trust state.
         */
        const val PROBLEM_VERIFICATION_STUCK = "VerificationStuck"

        fun create(
            id: String,
            alias: String? = null,
            code: String? = null,
            nameHash: String? = null,
            publicKey: String? = null
        ): Contact {
            // Unlike the constructor default of null problems, contacts made here start marked
            // unverified and untrusted, with createdAt taken at the moment of the call.
            return Contact(
                id = id,
                alias = alias,
                code = code,
                nameHash = nameHash,
                publicKey = publicKey,
                createdAt = System.currentTimeMillis(),
                problems = PROBLEM_UNVERIFIED
            )
        }
    }
}
