package com.cymevio.android.data.local.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.cymevio.android.data.local.database.entities.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * ORDER BY uses SQLite's default binary collation, so it is case-sensitive: "Zed" sorts before
     * "amy".
     */
    @Query("SELECT * FROM contacts ORDER BY alias ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY alias ASC")
    suspend fun getAll(): List<ContactEntity>

    /**
     * Returns null when no contact has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :contactId")
    suspend fun getById(contactId: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id = :contactId")
    fun observeById(contactId: String): Flow<ContactEntity?>

    /**
     * REPLACE deletes the row that conflicts and inserts a new one, so every column takes the
     * entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<ContactEntity>)

    /**
     * Matches by primary key; a missing row leaves the table unchanged.
     */
    @Update
    suspend fun update(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE id = :contactId")
    suspend fun deleteById(contactId: String)

    @Query("DELETE FROM contacts WHERE id IN (:contactIds)")
    suspend fun deleteByIds(contactIds: List<String>)

    /**
     * Removes every contact row.
     */
    @Query("DELETE FROM contacts")
    suspend fun deleteAll()

    /**
     * Marks the contact with the given name hash as verified and stores its identity.
     */
    @Query("UPDATE contacts SET verified = 1, instance_name = :instanceName, public_key = :publicKey WHERE name_hash = :nameHash")
    suspend fun verifyContact(nameHash: String, instanceName: String, publicKey: String)

    /**
     * Changes at most the one row with this id. verifyContact instead updates every row sharing
     * the name hash.
     */
    @Query("UPDATE contacts SET verified = 1, instance_name = :instanceName, public_key = :publicKey WHERE id = :contactId")
    suspend fun verifyContactById(contactId: String, instanceName: String, publicKey: String)

    @Query("SELECT COUNT(*) FROM contacts")
    suspend fun getCount(): Int

    @Query("SELECT * FROM contacts WHERE public_key = :publicKey")
    suspend fun findByPublicKey(publicKey: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE name_hash = :nameHash LIMIT 1")
    suspend fun getByNameHash(nameHash: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE instance_name = :instanceName LIMIT 1")
    suspend fun getByInstanceName(instanceName: String): ContactEntity?

    /**
     * Looks up a contact by any of its identifiers (id, instance name,
     * public key or name hash).
     */
    @Query("SELECT * FROM contacts WHERE id = :identifier OR instance_name = :identifier OR public_key = :identifier OR name_hash = :identifier LIMIT 1")
    suspend fun resolveByIdentifier(identifier: String): ContactEntity?

    /**
     * Store InstanceName and PublicKey received from peer discovery.
     */
    @Query("UPDATE contacts SET instance_name = :instanceName, public_key = :publicKey WHERE id = :contactId")
    suspend fun storePeerDiscoveryInfo(contactId: String, instanceName: String, publicKey: String)

    @Query("UPDATE contacts SET is_pinned = :isPinned, pinned_at = :pinnedAt WHERE id = :contactId")
    suspend fun updatePinned(contactId: String, isPinned: Boolean, pinnedAt: Long?)

    /** Flips the pinned flag; a newly pinned contact gets [now] as its pin time. */
    @Query("UPDATE contacts SET is_pinned = NOT is_pinned, pinned_at = CASE WHEN is_pinned = 1 THEN NULL ELSE :now END WHERE id = :contactId")
    suspend fun togglePinned(contactId: String, now: Long)

    @Query("UPDATE contacts SET is_muted = :isMuted WHERE id = :contactId")
    suspend fun updateMuted(contactId: String, isMuted: Boolean)

    @Query("UPDATE contacts SET is_muted = NOT is_muted WHERE id = :contactId")
    suspend fun toggleMuted(contactId: String)

    @Query("UPDATE contacts SET alias = :alias WHERE id = :contactId")
    suspend fun updateAlias(contactId: String, alias: String)

    @Query("UPDATE contacts SET birth_date = :birthDate WHERE id = :contactId")
    suspend fun updateBirthDate(contactId: String, birthDate: Long)

    /**
     * A null duration is stored as NULL.
     */
    @Query("UPDATE contacts SET expiration_mode = :mode, expiration_duration = :duration WHERE id = :contactId")
    suspend fun updateExpiration(contactId: String, mode: String?, duration: Double?)

    @Query("UPDATE contacts SET trusted = :trusted, trust_score = :trustScore WHERE id = :contactId")
    suspend fun updateTrustStatus(contactId: String, trusted: Boolean, trustScore: Int)

    @Query("UPDATE contacts SET trusted = NOT trusted WHERE id = :contactId")
    suspend fun toggleTrusted(contactId: String)

    /**
     * Unverified contacts stuck with NULL instance_name AND NULL public_key
     * AND a recorded verification_error, with a non-empty name hash.
     */
    @Query(
        "SELECT id FROM contacts " +
        "WHERE instance_name IS NULL " +
        "AND public_key IS NULL " +
        "AND verified = 0 " +
        "AND verification_error IS NOT NULL " +
        "AND name_hash IS NOT NULL AND name_hash != ''"
    )
    /**
     * Matching depends on verification_error, not on problems, so a "VerificationStuck" stamp
     * alone does not make a row match.
     */
    suspend fun findUnrecoverableStuckContacts(): List<String>

    /**
     * Updates the name-hash for a contact.
     */
    @Query("UPDATE contacts SET name_hash = :newNameHash WHERE id = :contactId")
    suspend fun updateNameHash(contactId: String, newNameHash: String)

    /**
     * Atomically rewrites a contact's public key, stamps the pin rotation
     * timestamp, clears the verification error and restores trust.
     */
    @Query("UPDATE contacts SET public_key = :newPublicKey, instance_name = :newPublicKey, trusted = 1, trust_score = 2, pinned_key_rotation_at = :rotationAt, verification_error = NULL WHERE id = :contactId")
    suspend fun updatePinAfterKeyContinuity(contactId: String, newPublicKey: String, rotationAt: Long)

    /**
     * Update relay keys on an existing contact.
     */
    @Query("UPDATE contacts SET relay_instance_name = :relayKey, forwarding_key = :forwardingPublicKey WHERE id = :contactId")
    suspend fun updateRelayKeys(contactId: String, relayKey: String, forwardingPublicKey: String)

    /**
     * This zeroes the counter on any status write but leaves problems as is, so a
     * "VerificationStuck" stamp survives. Bumps stay skipped until resetConsecutiveTimeouts or
     * applyContactCodeReset clears it.
     */
    @Query("UPDATE contacts SET connection_status = :connected, consecutive_timeouts = 0 WHERE id = :contactId")
    suspend fun updateConnectionStatus(contactId: String, connected: Boolean)

    @Query("UPDATE contacts SET last_viewed_message_id = :messageId WHERE id = :contactId")
    suspend fun updateLastViewedMessage(contactId: String, messageId: String)

    @Query("UPDATE contacts SET problems = :problems WHERE id = :contactId")
    suspend fun updateProblems(contactId: String, problems: String)

    /**
     * Increments the consecutive-timeout count via [bumpConsecutiveTimeouts],
     * reads it back and, once it reaches [threshold], stamps the contact as
     * "VerificationStuck". Returns the new count.
     */
    @Transaction
    suspend fun incrementConsecutiveTimeouts(contactId: String, threshold: Int): Int {
        // With threshold 3, successive calls return 1, 2, 3 and the third stamps
        // "VerificationStuck". Later bumps are skipped, so every later call returns 3 and stamps
        // again.
        bumpConsecutiveTimeouts(contactId)
        // Null only when no row has this id. The count then reads as 0, and the stamp below
        // changes no rows.
        val newCount = readConsecutiveTimeouts(contactId) ?: 0
        if (newCount >= threshold) {
            val prevProblems: String? = readProblemsForDiag(contactId)
            val instanceName: String? = readInstanceNameForDiag(contactId)
            val alias: String? = readAliasForDiag(contactId)
            // This overwrites any earlier problems text rather than appending to it.
            updateProblems(contactId, "VerificationStuck")
        }
        return newCount
    }

    /** Internal: the SQL increment, skipped for contacts already stamped stuck. */
    @Query("UPDATE contacts " +
           "SET consecutive_timeouts = consecutive_timeouts + 1 " +
           "WHERE id = :contactId AND (problems IS NULL OR problems NOT LIKE 'VerificationStuck%')")
    /**
     * The explicit NULL check is needed because NOT LIKE on NULL yields NULL, which would skip a
     * row with no problems recorded.
     */
    suspend fun bumpConsecutiveTimeouts(contactId: String)

    /** Internal: read the post-UPDATE count. Returns null if the contact has no
     *  row (caller treats as 0/no-stamp). */
    @Query("SELECT consecutive_timeouts FROM contacts WHERE id = :contactId")
    suspend fun readConsecutiveTimeouts(contactId: String): Int?

    @Query("UPDATE contacts SET consecutive_timeouts = 0, problems = NULL WHERE id = :contactId")
    suspend fun resetConsecutiveTimeouts(contactId: String)

    /**
     * Atomic reset of a contact in a single SQL UPDATE: new alias, code and
     * name hash, identity and trust cleared, timeout bookkeeping reset.
     */
    @Query("UPDATE contacts SET " +
           "alias = :alias, " +
           "code = :code, " +
           "name_hash = :nameHash, " +
           "instance_name = NULL, " +
           "public_key = NULL, " +
           "verified = 0, " +
           "trusted = 0, " +
           "trust_score = 0, " +
           "consecutive_timeouts = 0, " +
           "problems = NULL " +
           "WHERE id = :contactId")
    /**
     * verification_error is left unchanged. A reset row that already had an error and has a
     * non-empty name hash therefore matches findUnrecoverableStuckContacts.
     */
    suspend fun resetContact(contactId: String, alias: String, code: String, nameHash: String)

    /**
     * User-confirmed code reset on a contact. Narrower than [resetContact]:
     * it stores the new code and name hash and clears the timeout
     * bookkeeping, leaving keys and trust untouched.
     */
    @Query("UPDATE contacts SET " +
           "code = :newCode, " +
           "name_hash = :newNameHash, " +
           "consecutive_timeouts = 0, " +
           "problems = NULL, " +
           "verification_error = NULL, " +
           "pending_code_reset = 0 " +
           "WHERE id = :contactId")
    /**
     * Returns the number of rows changed, which is 0 when no contact has this id.
     */
    suspend fun applyContactCodeReset(contactId: String, newCode: String, newNameHash: String): Int

    /** Read just the stored `problems` text for diagnostics. */
    @Query("SELECT problems FROM contacts WHERE id = :contactId")
    suspend fun readProblemsForDiag(contactId: String): String?

    /** Sets the contact's connection status to offline; returns the number of rows changed. */
    @Query("UPDATE contacts SET connection_status = 0 WHERE id = :contactId AND connection_status = 1")
    suspend fun markDisconnectedIfConnected(contactId: String): Int

    @Query("SELECT alias FROM contacts WHERE id = :contactId")
    suspend fun readAliasForDiag(contactId: String): String?

    @Query("SELECT instance_name FROM contacts WHERE id = :contactId")
    suspend fun readInstanceNameForDiag(contactId: String): String?

    /**
     * Atomic replay-defense write. Sets last_ack_timestamp +
     * last_verified_nonce ONLY if (a) the row exists, (b) its current
     * last_ack_timestamp is NULL or < :timestampMs (strict — equal-ts replays
     * rejected), AND (c) its current last_verified_nonce is NULL or != :ackNonce.
     *
     * Returns 1 if the update applied, 0 if rejected.
     */
    @Query("UPDATE contacts " +
           "SET last_ack_timestamp = :timestampMs, last_verified_nonce = :ackNonce " +
           "WHERE id = :contactId " +
           "AND (last_ack_timestamp IS NULL OR last_ack_timestamp < :timestampMs) " +
           "AND (last_verified_nonce IS NULL OR last_verified_nonce != :ackNonce)")
    /**
     * Example: with a stored timestamp of 1000, an ack at 1000 is rejected. An ack at 1001
     * carrying the stored nonce is also rejected, and one at 1001 with a new nonce returns 1.
     */
    suspend fun setAckReceivedIfFirstTime(contactId: String, timestampMs: Long, ackNonce: String): Int

    /**
     * Records an ack through [setAckReceivedIfFirstTime]. Returns true if the
     * write was accepted, false if it was rejected or the contact does not
     * exist. Does NOT verify signatures.
     */
    suspend fun recordAckReceived(contactId: String, timestampMs: Long, ackNonce: String): Boolean =
        setAckReceivedIfFirstTime(contactId, timestampMs, ackNonce) == 1

    // Returns contact IDs whose (name_hash, instance_name) pair collides
    // with another row's pair.
    @Query("""
        SELECT c1.id FROM contacts c1
        INNER JOIN contacts c2 ON c1.name_hash = c2.name_hash
            AND c1.instance_name = c2.instance_name
            AND c1.id != c2.id
    """)
    /**
     * Returns both ids of each colliding pair. Three rows sharing one pair return each id twice.
     * Rows with NULL name_hash or instance_name never match, because NULL = NULL is not true.
     */
    suspend fun findDuplicateNameHashOrphans(): List<String>

    @Query("""
        SELECT COUNT(*) FROM contacts c1
        INNER JOIN contacts c2 ON c1.name_hash = c2.name_hash
            AND c1.instance_name = c2.instance_name
            AND c1.id != c2.id
    """)
    /**
     * Counts ordered pairs: two colliding rows give 2, and three give 6.
     */
    suspend fun countDuplicateNameHashConflictsLeftIntact(): Int
}
