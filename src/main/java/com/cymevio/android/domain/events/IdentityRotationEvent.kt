package com.cymevio.android.domain.events

/**
 * Domain-level event emitted when a peer alias is rotated. Carries the new alias and the
 * deduplication key that was issued for the rotated alias.
 */
data class IdentityRotationEvent(
    val alias: String,
    val dedupKey: String,
    val contactId: String,
)
