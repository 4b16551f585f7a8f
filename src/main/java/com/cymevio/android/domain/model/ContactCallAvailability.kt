package com.cymevio.android.domain.model

/**
 * Pure mapping from a contact's state to how its call buttons behave.
 */
data class ContactCallAvailability(
    val isVerified: Boolean,
    val isOnline: Boolean,
) {
    /**
     * Verification is the only gate; presence doesn't affect it.
     */
    val callsEnabled: Boolean
        get() = isVerified

    /** Calls are enabled but the contact is offline: the button stays
     * tappable and a tap shows a toast. */
    val shouldToastOnTap: Boolean
        get() = callsEnabled && !isOnline

    companion object {
        /**
         * Uses isMutuallyVerified rather than isFullyVerified, so calls are enabled before any
         * heartbeat ack has arrived. Presence comes from connected.
         */
        fun from(contact: Contact): ContactCallAvailability = ContactCallAvailability(
            isVerified = contact.isMutuallyVerified,
            isOnline = contact.connected,
        )
    }
}
