package com.cymevio.android.data.repository

import android.util.Log
import androidx.room.withTransaction
import com.cymevio.android.data.local.database.PRVCDatabase
import com.cymevio.android.data.local.database.dao.ContactDao
import com.cymevio.android.data.local.database.dao.MessageDao
import com.cymevio.android.data.local.database.entities.ContactEntity
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ContactCodeResetResult
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import dagger.Lazy
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of the contact repository using Room.
 *
 * Includes file staging cleanup: when a contact is deleted,
 * its file staging directories are cleaned up as well.
 *
 * Connection hygiene: deleteContact() also closes the contact's connection,
 * clears bilateral handshake state, and clears the relay key exchange flag.
 */
@Singleton
class ContactRepositoryImpl @Inject constructor(
    internal val contactDao: ContactDao,
    internal val messageDao: MessageDao,
    private val fileTransferRepository: FileTransferRepository,
    private val fileStagingStorage: FileStagingStorage,
    private val queuedMessageRepository: QueuedMessageRepository,
    private val fileStorageRepository: FileStorageRepository,
    private val database: PRVCDatabase,
    private val verificationFailureDedupCleaner: Lazy<out VerificationFailureDedupCleaner>,
    private val messagingConnectionManager: Lazy<MessagingConnectionManager>,
    private val bilateralHandshakeService: Lazy<BilateralHandshakeService>,
    private val relayKeyExchangeService: Lazy<RelayKeyExchangeService>,
) : ContactRepository {

    companion object {
        private const val TAG = "ContactRepo"
    }

    /**
     * Each list the DAO emits is mapped again in full. The flow emits as often as the DAO flow
     * does.
     */
    override fun observeAllContacts(): Flow<List<Contact>> {
        return contactDao.observeAll().map { entities ->
            entities.map { it.toDomainModel() }
        }
    }

    override suspend fun getAllContacts(): List<Contact> {
        return contactDao.getAll().map { it.toDomainModel() }
    }

    override fun observeContact(id: String): Flow<Contact?> {
        // A null row is passed through as null, so observers see a deletion as null.
        return contactDao.observeById(id).map { it?.toDomainModel() }
    }

    override suspend fun getContact(id: String): Contact? {
        return contactDao.getById(id)?.toDomainModel()
    }

    override suspend fun addContact(contact: Contact) {
        contactDao.insert(contact.toEntity())
    }

    override suspend fun updateContact(contact: Contact) {
        contactDao.update(contact.toEntity())
    }

    /**
     * Delete contact and clean up all associated data:
     * 1. File transfer staging directories
     * 2. Message store-and-forward staging files
     * 3. The connection to the contact
     * 4. Bilateral handshake state and relay key exchange flag
     * 5. Transfer files referenced by the contact's messages
     */
    override suspend fun deleteContact(id: String) {
        // Collect file IDs BEFORE deletion
        val fileIds = fileTransferRepository.getFileIdsForContact(id)

        // Collect message staging file paths BEFORE deletion
        val messagePayloadPaths = getFileBackedMessagePaths(id)

        // Collect transfer file paths BEFORE deletion
        val transferFilePaths = messageDao.getAllFilePathsForContact(id)

        // Get code and instanceName BEFORE deletion (for cleanup below)
        val contact = contactDao.getById(id)
        // Code and instanceName are read before the row is deleted, because the cleanup steps
        // below still need them. If the contact is missing, both are null.
        val codeBeforeDelete = contact?.code
        val instanceName = contact?.instanceName

        // Close the connection and clear security state BEFORE deleting the DB record
        try {
            // The connection and per-peer state are torn down before the row is deleted. Each step
            // is wrapped on its own, so one failure is logged and the later steps and the delete
            // still run. dagger.Lazy.get() creates the dependency on first use and returns that
            // same instance after.
            messagingConnectionManager.get().closeConnection(id)
        } catch (e: Exception) {
            Log.w(TAG, "closeConnection on delete failed (non-fatal): ${e.message}")
        }
        // Handshake state and the relay key exchange flag are keyed by instanceName, not contact
        // id. They are skipped when the name is null or blank.
        if (!instanceName.isNullOrBlank()) {
            try {
                bilateralHandshakeService.get().clearStateForPeer(instanceName)
            } catch (e: Exception) {
                Log.w(TAG, "clearStateForPeer on delete failed (non-fatal): ${e.message}")
            }
            try {
                relayKeyExchangeService.get().clearSentFlag(instanceName)
            } catch (e: Exception) {
                Log.w(TAG, "clearSentFlag on delete failed (non-fatal): ${e.message}")
            }
        }

        // Delete the contact with its messages and queued files
        deleteContactsAndMessages(this, listOf(id))
        fileTransferRepository.deleteQueuedFilesByContact(id)

        // Clear verification failure cooldowns for the deleted contact's code
        verificationFailureDedupCleaner.get().clearForCode(codeBeforeDelete)

        // Clean up file staging directories
        cleanFileStagingDirs(fileIds)

        // Clean up message store-and-forward staging files
        cleanMessageStagingFiles(messagePayloadPaths)

        // Clean up transfer files; cancellation is rethrown, other errors are only logged
        if (transferFilePaths.isNotEmpty()) {
            // Transfer files are removed last, after the row and staging files are gone. A failure
            // here does not undo the contact deletion.
            try {
                fileStorageRepository.deleteTransferFilesAtPaths(transferFilePaths)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops. Other errors are
                // only logged.
                throw e
            } catch (e: Exception) {
                // Only the first 8 characters of the id are written to the log.
                Log.w(TAG, "Failed to clean transfer files for contact ${id.take(8)}: ${e.message}")
            }
        }
    }

    override suspend fun updateConnectionStatus(id: String, connected: Boolean) {
        contactDao.updateConnectionStatus(id, connected)
    }

    override suspend fun updateTrustStatus(id: String, trusted: Boolean) {
        // Trust is stored with a fixed score: 100 when trusted, 0 when not.
        val trustScore = if (trusted) 100 else 0
        contactDao.updateTrustStatus(id, trusted, trustScore)
    }

    override suspend fun updateLastViewedMessage(contactId: String, messageId: String) {
        contactDao.updateLastViewedMessage(contactId, messageId)
    }

    override suspend fun getContactByNameHash(nameHash: String): Contact? {
        return contactDao.getByNameHash(nameHash)?.toDomainModel()
    }

    override suspend fun getContactByInstanceName(instanceName: String): Contact? {
        return contactDao.getByInstanceName(instanceName)?.toDomainModel()
    }

    override suspend fun verifyContact(nameHash: String, instanceName: String, publicKey: String) {
        contactDao.verifyContact(nameHash, instanceName, publicKey)
    }

    override suspend fun verifyContactById(contactId: String, instanceName: String, publicKey: String) {
        contactDao.getById(contactId) // result is not used
        contactDao.verifyContactById(contactId, instanceName, publicKey)
        // The query sets `verified`; the app reads trust from `trusted`.
        updateTrustStatus(contactId, true)
    }

    override suspend fun storePeerDiscoveryInfo(contactId: String, instanceName: String, publicKey: String) {
        contactDao.getById(contactId) // result is not used
        contactDao.storePeerDiscoveryInfo(contactId, instanceName, publicKey)
    }

    override suspend fun updateNameHash(contactId: String, newNameHash: String) {
        contactDao.getById(contactId) // result is not used
        contactDao.updateNameHash(contactId, newNameHash)
    }

    override suspend fun updatePinned(contactId: String, isPinned: Boolean) {
        // Pinning records the current time. Unpinning stores null, so pinnedAt is set only while
        // the contact is pinned.
        val pinnedAt = if (isPinned) System.currentTimeMillis() else null
        contactDao.updatePinned(contactId, isPinned, pinnedAt)
    }

    override suspend fun updateMuted(contactId: String, isMuted: Boolean) {
        contactDao.updateMuted(contactId, isMuted)
    }

    override suspend fun togglePinned(contactId: String) {
        // The current time is passed on every toggle, because the resulting pin state is not known
        // here.
        contactDao.togglePinned(contactId, System.currentTimeMillis())
    }

    override suspend fun toggleMuted(contactId: String) {
        contactDao.toggleMuted(contactId)
    }

    override suspend fun toggleTrusted(contactId: String) {
        contactDao.toggleTrusted(contactId)
    }

    override suspend fun recordAckReceived(contactId: String, timestampMs: Long, ackNonce: String): Boolean {
        contactDao.getById(contactId) // result is not used
        // Returns the DAO's result unchanged. The reads around it do not affect it.
        val result = contactDao.recordAckReceived(contactId, timestampMs, ackNonce)
        contactDao.getById(contactId) // result is not used
        return result
    }

    override suspend fun updatePinAfterKeyContinuity(contactId: String, newPublicKey: String, rotationAt: Long) {
        contactDao.updatePinAfterKeyContinuity(contactId, newPublicKey, rotationAt)
    }

    /**
     * Batch-delete contacts with cleanup and transaction safety.
     *
     * DB records are deleted in a single transaction; file staging cleanup
     * runs AFTER the transaction.
     */
    override suspend fun deleteContacts(contactIds: List<String>) {
        // An empty list returns before any lookup or transaction is started.
        if (contactIds.isEmpty()) return

        // Collect file IDs and message staging paths BEFORE deletion (for non-transactional cleanup)
        val allFileIds = contactIds.flatMap { id ->
            fileTransferRepository.getFileIdsForContact(id)
        }
        // Paths are gathered per contact before deletion, because the queued messages may no
        // longer be readable once the contacts are gone.
        val allMessagePaths = contactIds.flatMap { id ->
            getFileBackedMessagePaths(id)
        }

        // Get contacts and codes BEFORE deletion
        val contacts = contactIds.mapNotNull { contactDao.getById(it) }
        // Only contacts that were found and have a code get their cooldowns cleared. Ids with no
        // row still go to the transactional delete.
        val codesBeforeDelete = contacts.mapNotNull { it.code }

        // Close connections and clear security state for each contact BEFORE deletion
        for (contact in contacts) {
            // These failures are swallowed without logging, unlike in deleteContact().
            try {
                messagingConnectionManager.get().closeConnection(contact.id)
            } catch (e: Exception) {
                // Non-fatal
            }
            val instanceName = contact.instanceName
            if (!instanceName.isNullOrBlank()) {
                try {
                    bilateralHandshakeService.get().clearStateForPeer(instanceName)
                } catch (e: Exception) {
                    // Non-fatal
                }
                try {
                    relayKeyExchangeService.get().clearSentFlag(instanceName)
                } catch (e: Exception) {
                    // Non-fatal
                }
            }
        }

        // Delete DB records in a transaction (all-or-nothing)
        database.withTransaction {
            deleteContactsAndMessages(this@ContactRepositoryImpl, contactIds)
            contactIds.forEach { fileTransferRepository.deleteQueuedFilesByContact(it) }
        }

        // Clear verification failure cooldowns for all deleted contacts
        for (code in codesBeforeDelete) {
            verificationFailureDedupCleaner.get().clearForCode(code)
        }

        // Post-transaction cleanup
        cleanFileStagingDirs(allFileIds)
        cleanMessageStagingFiles(allMessagePaths)
    }

    /**
     * Clean up file staging directories for a list of file IDs.
     *
     * Directory cleanup is best-effort — a failed deletion is logged and does not
     * prevent other cleanups from running, but cancellation is always propagated.
     */
    private suspend fun cleanFileStagingDirs(fileIds: List<String>) {
        // Each id is handled on its own, so one failing directory does not stop the rest. An empty
        // list does nothing.
        for (fileId in fileIds) {
            try {
                fileStagingStorage.deleteFileStagingDir(fileId)
            } catch (e: CancellationException) {
                // java.util.concurrent.CancellationException is the JVM type behind coroutine
                // cancellation, so this catch sees coroutine cancellation as well.
                throw e // Always propagate cancellation — required for structured concurrency
            } catch (e: Exception) {
                Log.w(TAG, "Failed to delete staging dir for ${fileId.take(8)}: ${e.message}")
            }
        }
    }

    /**
     * Get file-backed message staging file paths BEFORE contact deletion.
     *
     * Queued messages with [QueuedMessage.isFileBacked] == true keep a staging file
     * path in encryptedContent; these paths are collected here for later cleanup.
     */
    private suspend fun getFileBackedMessagePaths(contactId: String): List<String> {
        val messages = queuedMessageRepository.getByContactId(contactId)
        // For file-backed messages, encryptedContent holds a staging file path rather than message
        // content, which is why it is returned as a path.
        return messages.filter { it.isFileBacked }.map { it.encryptedContent }
    }

    /**
     * Delete message staging files for file-backed messages.
     * Best-effort cleanup — errors are logged but do not prevent deletion of other files.
     * Cancellation is always propagated.
     */
    private suspend fun cleanMessageStagingFiles(paths: List<String>) {
        for (path in paths) {
            try {
                fileStorageRepository.deleteStoreForwardPayload(path)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Failed to delete message staging file: ${e.message}")
            }
        }
    }

    override suspend fun markDisconnectedIfConnected(contactId: String): Boolean {
        val rowsAffected = contactDao.markDisconnectedIfConnected(contactId)
        // True only if at least one row changed. False for an unknown id or a contact that was not
        // marked connected.
        return rowsAffected > 0
    }

    /**
     * The read and the update share one transaction, so the returned values are the ones that were
     * actually replaced.
     */
    override suspend fun resetContactCode(contactId: String, newCode: String, newNameHash: String): ContactCodeResetResult? =
        database.withTransaction {
            // A missing contact yields null, and nothing is written.
            val before = contactDao.getById(contactId) ?: return@withTransaction null
            val updated = contactDao.applyContactCodeReset(contactId, newCode, newNameHash)
            // Zero updated rows also yields null, even though the contact was read just before.
            if (updated == 0) return@withTransaction null
            // The result holds the pre-reset alias, code, instanceName and publicKey, not the new
            // values.
            ContactCodeResetResult(
                before.alias,
                before.code,
                before.instanceName,
                before.publicKey
            )
        }

    override suspend fun resetContact(contactId: String, alias: String, code: String, nameHash: String) {
        // The old code is read before the reset overwrites it. The read and reset are not in one
        // transaction. A missing contact passes null to clearForCode.
        val contactBeforeReset = contactDao.getById(contactId)
        val codeBeforeReset = contactBeforeReset?.code

        // Reset contact: updates alias, code, and nameHash
        contactDao.resetContact(contactId, alias, code, nameHash)

        // Clear verification failure cooldowns for the OLD code since it's being replaced
        verificationFailureDedupCleaner.get().clearForCode(codeBeforeReset)
    }

    override suspend fun updateRelayKeys(contactId: String, relayKey: String, forwardingPublicKey: String) {
        contactDao.getById(contactId) // result is not used
        contactDao.updateRelayKeys(contactId, relayKey, forwardingPublicKey)
    }

    override suspend fun updateBirthDate(contactId: String, birthDate: Long) {
        contactDao.updateBirthDate(contactId, birthDate)
    }

    override suspend fun updateProblems(contactId: String, problems: String) {
        contactDao.updateProblems(contactId, problems)
    }

    override suspend fun updateAlias(contactId: String, alias: String) {
        contactDao.updateAlias(contactId, alias)
    }

    override suspend fun updateExpiration(contactId: String, mode: ExpirationMode?, durationSeconds: Double?) {
        // Use Locale.ROOT for toLowerCase() to avoid locale-specific
        // case mapping (e.g., Turkish dotless-i). Enum names are ASCII.
        val modeStr = mode?.name?.lowercase(java.util.Locale.ROOT)
        contactDao.updateExpiration(contactId, modeStr, durationSeconds)
    }

    override suspend fun incrementConsecutiveTimeouts(contactId: String, threshold: Int): Int {
        return contactDao.incrementConsecutiveTimeouts(contactId, threshold)
    }

    override suspend fun getContactByPublicKey(publicKey: String): Contact? {
        return contactDao.findByPublicKey(publicKey)?.toDomainModel()
    }

    override suspend fun resetConsecutiveTimeouts(contactId: String) {
        contactDao.resetConsecutiveTimeouts(contactId)
    }

    override suspend fun findDuplicateNameHashOrphans(): List<String> {
        return contactDao.findDuplicateNameHashOrphans()
    }

    override suspend fun countDuplicateNameHashConflictsLeftIntact(): Int {
        return contactDao.countDuplicateNameHashConflictsLeftIntact()
    }

    override suspend fun findUnrecoverableStuckContacts(): List<String> {
        return contactDao.findUnrecoverableStuckContacts()
    }

    override suspend fun deleteByIds(contactIds: List<String>) {
        contactDao.deleteByIds(contactIds)
    }

    /**
     * Convert entity to domain model.
     */
    @JvmName("toDomainModelOf")
    internal fun toDomainModel(entity: ContactEntity): Contact = entity.toDomainModel()

    internal fun ContactEntity.toDomainModel(): Contact {
        // A stored mode name that matches no ExpirationMode entry becomes null rather than
        // throwing.
        return Contact(
            id = id,
            alias = alias,
            code = code,
            nameHash = nameHash,
            instanceName = instanceName,
            publicKey = publicKey,
            trusted = trusted,
            trustScore = trustScore,
            connected = connected,
            lastViewedMessageId = lastViewedMessageId,
            createdAt = createdAt,
            isPinned = isPinned,
            isMuted = isMuted,
            pinnedAt = pinnedAt,
            unreadCount = unreadCount,
            relayKey = relayKey,
            forwardingPublicKey = forwardingPublicKey,
            problems = problems,
            birthDate = birthDate,
            // Stored mode name is matched case-insensitively; unknown names map to null
            expirationMode = expirationMode?.let { modeName ->
                ExpirationMode.entries
                    .firstOrNull { it.name.equals(modeName, ignoreCase = true) }
            },
            expirationDurationSeconds = expirationDuration,
            lastAckReceivedAt = lastAckReceivedAt,
            ackNonce = ackNonce,
            pinnedOutOfBand = pinnedOutOfBand,
            lastRotationAt = lastRotationAt,
            consecutiveTimeouts = consecutiveTimeouts
        )
    }

    /**
     * Convert domain model to entity.
     */
    private fun Contact.toEntity(): ContactEntity {
        // The expiration mode is stored lowercased with Locale.ROOT, the same form
        // updateExpiration() writes.
        return ContactEntity(
            id = id,
            alias = alias,
            code = code,
            nameHash = nameHash,
            instanceName = instanceName,
            publicKey = publicKey,
            trusted = trusted,
            trustScore = trustScore,
            connected = connected,
            lastViewedMessageId = lastViewedMessageId,
            createdAt = createdAt,
            unreadCount = unreadCount,
            isMuted = isMuted,
            isPinned = isPinned,
            pinnedAt = pinnedAt,
            relayKey = relayKey,
            forwardingPublicKey = forwardingPublicKey,
            problems = problems,
            birthDate = birthDate,
            expirationMode = expirationMode?.name?.lowercase(Locale.ROOT),
            expirationDuration = expirationDurationSeconds,
            lastAckReceivedAt = lastAckReceivedAt,
            ackNonce = ackNonce,
            pinnedOutOfBand = pinnedOutOfBand,
            lastRotationAt = lastRotationAt,
            consecutiveTimeouts = consecutiveTimeouts
        )
    }
}
