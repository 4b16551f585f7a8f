package com.cymevio.android.data.local.database.entities

/**
 * Immutable, so changes go through copy(), which keeps the existing createdAt; the current-time
 * default applies only when an instance is built without one. A new contact starts untrusted,
 * disconnected and flagged "Unverified".
 */
data class ContactEntity(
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
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    val isPinned: Boolean = false,
    val pinnedAt: Long? = null,
    val relayKey: String? = null,
    val forwardingPublicKey: String? = null,
    val problems: String? = "Unverified",
    val birthDate: Long? = null,
    val expirationMode: String? = null,
    val expirationDuration: Double? = null,
    val lastAckReceivedAt: Long? = null,
    val ackNonce: String? = null,
    val pinnedOutOfBand: Boolean = false,
    val lastRotationAt: Long? = null,
    val consecutiveTimeouts: Int = 0
) {
    /**
     * These are compile-time string constants, so their text is inlined wherever they are used.
     */
    companion object {
        const val EXPIRATION_BURN_ON_READ = "burn_on_read"
        const val EXPIRATION_TIMED = "timed"
        const val EXPIRATION_CUSTOM = "custom"
    }
}
