package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ContactCodeResetResult
import com.cymevio.android.domain.model.ExpirationMode

import kotlinx.coroutines.flow.Flow

/**
 * Repository for address book (contacts).
 */
interface ContactRepository {

    // ============================================
    // CRUD Operations
    // ============================================

    /**
     * Add a new contact.
     */
    suspend fun addContact(contact: Contact)

    /**
     * Get a contact by ID. Returns null if not found.
     */
    suspend fun getContact(id: String): Contact?

    /**
     * Get all contacts.
     */
    suspend fun getAllContacts(): List<Contact>

    /**
     * Update an existing contact.
     */
    suspend fun updateContact(contact: Contact)

    /**
     * Delete a contact by ID.
     */
    suspend fun deleteContact(id: String)

    /**
     * Delete multiple contacts.
     */
    suspend fun deleteContacts(contactIds: List<String>)

    /**
     * Delete multiple contacts by ID.
     */
    suspend fun deleteByIds(contactIds: List<String>)

    // ============================================
    // Verification
    // ============================================

    /**
     * Get a contact by naming code hash. Returns null if not found.
     */
    suspend fun getContactByNameHash(nameHash: String): Contact?

    /** Find a contact by its stored public key. */
    suspend fun getContactByPublicKey(publicKey: String): Contact?

    /** Find a contact by its instance name. */
    suspend fun getContactByInstanceName(instanceName: String): Contact?

    /**
     * Find the ids of contacts that share a naming-code hash with another contact.
     */
    suspend fun findDuplicateNameHashOrphans(): List<String>

    /**
     * Count duplicate-nameHash contacts that were left in place rather than cleaned up.
     */
    suspend fun countDuplicateNameHashConflictsLeftIntact(): Int

    /**
     * Ids of contacts that are stuck in an unrecoverable state.
     * Empty by default.
     */
    suspend fun findUnrecoverableStuckContacts(): List<String> = emptyList()

    /**
     * Update a contact's connection status.
     */
    suspend fun updateConnectionStatus(id: String, connected: Boolean)

    /**
     * Atomically mark a contact as disconnected if currently connected.
     * @return true if a row was updated (was connected), false if already disconnected.
     */
    suspend fun markDisconnectedIfConnected(contactId: String): Boolean

    /**
     * Update the problem message of a contact.
     */
    suspend fun updateProblems(contactId: String, problems: String)

    /**
     * Reset a contact with a new alias, code and nameHash.
     */
    suspend fun resetContact(contactId: String, alias: String, code: String, nameHash: String)

    /**
     * Reset a contact's code and nameHash.
     */
    suspend fun resetContactCode(
        contactId: String,
        newCode: String,
        newNameHash: String
    ): ContactCodeResetResult?

    // ============================================
    // Per-Contact Toggles
    // ============================================

    /**
     * Update the trust status of a contact.
     */
    suspend fun updateTrustStatus(id: String, trusted: Boolean)

    /**
     * Toggle trust state for a contact.
     */
    suspend fun toggleTrusted(contactId: String)

    /**
     * Rename a contact's alias.
     */
    suspend fun updateAlias(contactId: String, alias: String)

    /**
     * Set the birth date of a contact. The value is a raw Long, so callers and implementations
     * must agree on its unit.
     */
    suspend fun updateBirthDate(contactId: String, birthDate: Long)

    /** Update a contact's nameHash. */
    suspend fun updateNameHash(contactId: String, newNameHash: String)

    // ============================================
    // Reactive Flows (emit on DB changes)
    // ============================================

    /**
     * Observe all contacts. Emits new list when contacts change.
     */
    fun observeAllContacts(): Flow<List<Contact>>

    /**
     * Observe a single contact by ID. Emits updates when contact changes.
     */
    fun observeContact(id: String): Flow<Contact?>

    // ============================================
    // Verification
    // ============================================

    /**
     * Verify the contact with the given nameHash and store its discovery info.
     */
    suspend fun verifyContact(nameHash: String, instanceName: String, publicKey: String)

    /**
     * Verify a contact by ID instead of nameHash.
     */
    suspend fun verifyContactById(contactId: String, instanceName: String, publicKey: String)

    /**
     * Store discovery info (instanceName + publicKey) on a contact.
     */
    suspend fun storePeerDiscoveryInfo(contactId: String, instanceName: String, publicKey: String)

    /**
     * Update a contact's stored public key after a key continuity rotation.
     */
    suspend fun updatePinAfterKeyContinuity(contactId: String, newPublicKey: String, rotationAt: Long)

    /**
     * Record an acknowledgement received from a contact.
     */
    suspend fun recordAckReceived(contactId: String, timestampMs: Long, ackNonce: String): Boolean

    // ============================================
    // Settings
    // ============================================

    /**
     * Update expiration settings for a single contact.
     */
    suspend fun updateExpiration(contactId: String, mode: ExpirationMode?, durationSeconds: Double?)

    /**
     * Update relay keys for a contact.
     */
    suspend fun updateRelayKeys(contactId: String, relayKey: String, forwardingPublicKey: String)

    /**
     * Toggle pin state for a contact.
     */
    suspend fun togglePinned(contactId: String)

    /**
     * Toggle mute state for a contact.
     */
    suspend fun toggleMuted(contactId: String)

    /**
     * Set pin state to an explicit value. togglePinned flips whatever is stored, so use this when
     * the wanted state is already known and a repeated call must not undo itself.
     */
    suspend fun updatePinned(contactId: String, isPinned: Boolean)

    /**
     * Set mute state to an explicit value. toggleMuted flips whatever is stored, so use this when
     * the wanted state is already known and a repeated call must not undo itself.
     */
    suspend fun updateMuted(contactId: String, isMuted: Boolean)

    /**
     * Count one more consecutive timeout for the contact and return an Int. threshold is passed in
     * the same call, so the implementation gets the limit together with the increment.
     */
    suspend fun incrementConsecutiveTimeouts(contactId: String, threshold: Int): Int

    /**
     * Clear the count built up by incrementConsecutiveTimeouts, so that a later run of timeouts
     * starts counting from zero again.
     */
    suspend fun resetConsecutiveTimeouts(contactId: String)

    /**
     * Record messageId as the last viewed message for this contact; a later call replaces the
     * stored id.
     */
    suspend fun updateLastViewedMessage(contactId: String, messageId: String)
}
