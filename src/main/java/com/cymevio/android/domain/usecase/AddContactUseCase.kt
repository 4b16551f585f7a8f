package com.cymevio.android.domain.usecase

import com.cymevio.android.domain.log.Logger
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.util.InstanceCode
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Add Contact by code or hash.
 *
 * Validation, duplicate check, contact creation, peer info caching.
 *
 * [logger] is used for the error path in [addByCode] and for non-fatal
 * discovery failures in [triggerVerification].
 */
class AddContactUseCase @Inject constructor(
    private val contactRepository: ContactRepository,
    private val peerDiscoveryRepository: PeerDiscoveryRepository,
    private val logger: Logger
) {
    companion object {
        private const val TAG = "AddContact"
    }

    /**
     * Strips formatting and upper-cases the input. Input longer than 9 chars
     * made only of hex digits is kept as a hash; anything else is filtered
     * down to the instance-code alphabet.
     */
    fun sanitizeInput(raw: String): String {
        val stripped = InstanceCode.removeFormatting(raw).uppercase(Locale.ROOT)
        // Exactly 9 hex characters are not treated as a hash. For example, "ABCDEF012" goes
        // through the code filter and becomes "ABCDEF2".
        val looksLikeHash = stripped.length > InstanceCode.LENGTH && stripped.all { it in InstanceCode.ALLOWED_CHARACTERS_USER_HASH }
        return if (looksLikeHash) {
            stripped.filter { it in InstanceCode.ALLOWED_CHARACTERS_USER_HASH }
        } else {
            // This alphabet has no I, L, O, 0 or 1, so those characters are dropped.
            stripped.filter { it in InstanceCode.Alphabet.VALIDATION }
        }
    }

    /**
     * Execute the add-contact flow with input validation and caching.
     * A 9-char string is treated as an instance code; a 64-char string is
     * treated as a fingerprint hash.
     */
    suspend fun execute(
        input: String,
        alias: String,
        selfCode: String?,
        selfHash: String?
    ): AddContactResult {
        if (input.isBlank()) return AddContactResult.Error("Please enter a code or hash")

        // Lengths are checked on the input exactly as given, with no trimming or sanitizing. Any
        // other length gets the format error.
        val looksLikeCode = input.length == InstanceCode.LENGTH
        val looksLikeHash = input.length == InstanceCode.USER_HASH_LENGTH

        return when {
            looksLikeCode -> {
                if (!InstanceCode.isValid(input)) {
                    return AddContactResult.Error("Code contains invalid characters")
                }
                // The code is compared case-sensitively, while the hash check below ignores case.
                if (input == selfCode) return AddContactResult.Error("You cannot add yourself")
                addByCode(input, alias)
            }
            looksLikeHash -> {
                if (!InstanceCode.isValidHash(input)) {
                    return AddContactResult.Error("Hash contains invalid characters")
                }
                if (input.equals(selfHash, ignoreCase = true)) {
                    return AddContactResult.Error("You cannot add yourself")
                }
                addByHash(input, alias)
            }
            else -> AddContactResult.Error("Enter a 9-char code or 64-char hash")
        }
    }

    private suspend fun addByCode(code: String, alias: String): AddContactResult {
        return try {
            // Compute the hash on the Default dispatcher.
            val instanceHash = withContext(Dispatchers.Default) {
                InstanceCode.generateHash(code)
            }

            // Both lookups use the same hash. A match in either returns AlreadyExists and nothing
            // is written.
            val existing = contactRepository.getContactByNameHash(instanceHash)
                ?: contactRepository.getContact(instanceHash)

            if (existing != null) {
                return AddContactResult.AlreadyExists(
                    contactId = existing.id,
                    existingAlias = existing.displayName,
                    code = code,
                    nameHash = instanceHash
                )
            }

            val contact = Contact.create(
                instanceHash,
                alias.takeIf { it.isNotBlank() },
                code,
                instanceHash,
                null
            )

            contactRepository.addContact(contact)

            // If the peer is already discovered online, store its discovery info.
            peerDiscoveryRepository.getDiscoveredPeer(instanceHash)?.let { peer ->
                val hostname = peer.instanceName
                // Discovery info is stored only when the peer has a non-blank instance name. A
                // missing public key is stored as an empty string.
                if (!hostname.isNullOrBlank()) {
                    contactRepository.storePeerDiscoveryInfo(
                        contactId = instanceHash,
                        instanceName = hostname,
                        publicKey = peer.publicKey ?: ""
                    )
                }
            }
            // This runs after the contact is saved. Discovery failures are swallowed inside, so
            // the add still reports Success.
            triggerVerification(instanceHash)

            AddContactResult.Success(instanceHash)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(TAG, "Failed to add contact by code", e)
            AddContactResult.Error("Failed to add contact")
        }
    }

    /**
     * Add a contact by its pre-hashed 64-char instance fingerprint.
     */
    private suspend fun addByHash(hash: String, alias: String): AddContactResult {
        return try {
            val existing = contactRepository.getContactByNameHash(hash)
                ?: contactRepository.getContact(hash)
            if (existing != null) {
                return AddContactResult.AlreadyExists(
                    contactId = existing.id,
                    existingAlias = existing.displayName,
                    code = "",
                    nameHash = hash
                )
            }
            val contact = Contact.create(
                hash,
                alias.takeIf { it.isNotBlank() },
                "",
                hash,
                null
            )
            contactRepository.addContact(contact)
            triggerVerification(hash)
            AddContactResult.Success(hash)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AddContactResult.Error("Failed to add contact")
        }
    }

    /**
     * Reset an existing contact with the given nickname, code and hash,
     * then trigger verification.
     *
     * Returns [AddContactResult.Success] with the contact id on the happy
     * path, or [AddContactResult.Error] on failure.
     */
    suspend fun resetAndReaddContact(
        contactId: String,
        alias: String,
        code: String,
        nameHash: String
    ): AddContactResult {
        return try {
            // The existing id is kept, and only the name, code and hash are reset. Verification
            // then uses the new hash.
            contactRepository.resetContact(
                contactId = contactId,
                alias = alias,
                code = code,
                nameHash = nameHash
            )
            triggerVerification(nameHash)
            AddContactResult.Success(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AddContactResult.Error("Failed to re-add contact")
        }
    }

    /**
     * Run a discovery pass right away. Failures other than cancellation
     * are logged as warnings and ignored.
     */
    private suspend fun triggerVerification(instanceHash: String) {
        try {
            peerDiscoveryRepository.discoverNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the exception message is logged here, not the stack trace.
            logger.warn(TAG, "triggerVerification failed (non-fatal): ${e.message}")
        }
    }
}
