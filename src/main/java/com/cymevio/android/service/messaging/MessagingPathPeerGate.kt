package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository

import java.util.concurrent.CancellationException

/**
 * Shared peer-validation gates for the messaging paths.
 */

/**
 * Resolve the known contact (if any) for a raw sender hash from a peer packet's a1 field.
 *
 * The hash is normalized (uppercased) before any lookup. The contact is looked up by
 * instance name first, then by name hash, and finally by [fallbackContactId] if one
 * is given.
 *
 * Returns null when no contact is found.
 */
suspend fun findKnownSender(
    senderHash: String,
    fallbackContactId: String?,
    contactRepository: ContactRepository
): Contact? {
    // uppercase() is locale-invariant, so the lookup key doesn't depend on the device locale.
    val normalized = senderHash.uppercase()
    contactRepository.getContactByInstanceName(normalized)?.let { return it }
    contactRepository.getContactByNameHash(normalized)?.let { return it }
    // Reached only when both hash lookups miss. Repository exceptions are not caught here and
    // propagate to the caller.
    return fallbackContactId?.let { contactRepository.getContact(it) }
}

/**
 * Whether [contactId] identifies a mutually-verified contact, using
 * [com.cymevio.android.domain.model.Contact.isMutuallyVerified].
 *
 * Repository / DB failure treats the peer as non-verified so the
 * "verified only" gate fails CLOSED rather than open.
 */
internal suspend fun isVerifiedConnectionPeer(
    contactId: String,
    contactRepository: ContactRepository
): Boolean = try {
    // "== true" turns an unknown contact (null) into false.
    contactRepository.getContact(contactId)?.isMutuallyVerified == true
} catch (e: CancellationException) {
    // Cancellation must propagate, not be read as "not verified".
    throw e
} catch (e: Exception) {
    // Lookup failure -> fail closed.
    false
}
