/*
 * Manages the single local user identity, keeping a database row and a set of preference values in
 * step. createUser checks that no user exists, makes an instance id, a code and its hash, creates
 * three keypairs, then inserts the entity and copies each field into preferences. rotateUserCode
 * and revertUserCode change the code and hash in both stores, so a caller can undo a rotation by
 * passing back the old pair. deleteUser removes the user's key, the rows and the preferences.
 * Reads go through the DAO and are mapped to the domain model.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.dao.UserDao
import com.cymevio.android.data.local.database.entities.UserEntity
import com.cymevio.android.domain.model.User
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.util.InstanceCode
import java.util.Base64
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implementation of UserRepository
 *
 * Handles local user management including:
 * - Creating new identities
 * - Managing usernames
 * - User code rotation
 * - Cryptographic key generation
 */
@Singleton
class UserRepositoryImpl @Inject constructor(
    private val userDao: UserDao,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val cryptoKeyProvider: CryptoKeyProvider
) : UserRepository {

    /**
     * Emits each time the DAO flow emits: null when no local row exists, otherwise the mapped
     * domain user.
     */
    override fun observeCurrentUser(): Flow<User?> {
        return userDao.observeLocalUser().map { entity ->
            entity?.toDomainModel()
        }
    }

    override suspend fun getCurrentUser(): User? {
        return userDao.getLocalUser()?.toDomainModel()
    }

    /**
     * Throws IllegalStateException if a local user is already stored, so an identity is never
     * overwritten here; the caller must call deleteUser first.
     */
    override suspend fun createUser(username: String): User {
        // Validate no existing user
        if (userDao.hasLocalUser()) {
            throw IllegalStateException("User already exists. Delete existing user first.")
        }

        val instanceId = UUID.randomUUID().toString()
        val userCode = InstanceCode.generate()
        val userHash = generateUserHash(userCode)
        // The alias is the provider's user prefix followed by the new UUID, so each identity gets
        // its own keystore entry.
        val keystoreAlias = cryptoKeyProvider.userKeyPrefix + instanceId

        // Generate the main user keypair
        val keyPair = cryptoKeyProvider.generateKeyPair(keystoreAlias)

        // Generate relay keypair
        cryptoKeyProvider.generateKeyPair(cryptoKeyProvider.relayKeyAlias)

        // Generate forwarding keypair
        cryptoKeyProvider.generateKeyPair(cryptoKeyProvider.forwardingKeyAlias)

        // Encode public key as Base64
        val publicKeyBase64 = Base64.getEncoder().encodeToString(keyPair.public.encoded)

        // createdAt and updatedAt share one timestamp, so a new user starts with both equal.
        val now = System.currentTimeMillis()
        // Every identity created here uses the same fixed id "local_user".
        val userEntity = UserEntity(
            id = "local_user",
            instanceId = instanceId,
            userCode = userCode,
            username = username,
            userHash = userHash,
            publicKey = publicKeyBase64,
            keystoreAlias = keystoreAlias,
            createdAt = now,
            updatedAt = now
        )

        // Store in database
        userDao.insert(userEntity)

        // Update preferences
        userPreferencesRepository.setInstanceId(instanceId)
        // Each field is copied into preferences so that readers of preferences see the same
        // identity as the database row.
        userPreferencesRepository.setUserCode(userCode)
        userPreferencesRepository.setUsername(username)
        userPreferencesRepository.setUserHash(userHash)
        userPreferencesRepository.setPublicKey(publicKeyBase64)
        userPreferencesRepository.setKeystoreAlias(keystoreAlias)

        return userEntity.toDomainModel()
    }

    /**
     * Fails with IllegalStateException when no user exists; otherwise it updates the row first and
     * the preference second.
     */
    override suspend fun updateUsername(username: String) {
        if (!userDao.hasLocalUser()) {
            throw IllegalStateException("No user exists to update.")
        }
        userDao.updateUsername(username)
        userPreferencesRepository.setUsername(username)
    }

    /**
     * Returns null without changing anything when no user exists. The old code and hash are not
     * returned, so a caller that may need revertUserCode must read them from the user before
     * calling.
     */
    override suspend fun rotateUserCode(): User? {
        val currentUser = userDao.getLocalUser() ?: return null

        val newUserCode = InstanceCode.generate()
        val newUserHash = generateUserHash(newUserCode)

        // Update database
        userDao.updateUserCode(newUserCode, newUserHash)

        // Update preferences
        userPreferencesRepository.setUserCodeAndHash(newUserCode, newUserHash)

        // Re-reads the row instead of copying currentUser, so the result shows what the DAO
        // stored.
        return userDao.getLocalUser()?.toDomainModel()
    }

    /**
     * Writes the given pair to both stores without checking that a user exists. The hash is not
     * recomputed, so the caller must pass the matching pair from before the rotation.
     */
    override suspend fun revertUserCode(previousCode: String, previousHash: String) {
        // Revert database
        userDao.updateUserCode(previousCode, previousHash)

        // Revert preferences
        userPreferencesRepository.setUserCodeAndHash(previousCode, previousHash)
    }

    override suspend fun hasUser(): Boolean {
        return userDao.hasLocalUser()
    }

    /**
     * The alias is read before deleteAll, because afterwards the row and its alias are gone; with
     * no user or no alias, key deletion is skipped.
     */
    override suspend fun deleteUser() {
        // Delete cryptographic keys
        userDao.getLocalUser()?.keystoreAlias?.let { alias ->
            cryptoKeyProvider.deleteKey(alias)
        }

        // Delete from database
        userDao.deleteAll()

        // Clear preferences
        userPreferencesRepository.clearAll()
    }

    /**
     * Generates the userHash from userCode.
     * Uses SHA-256 hash of the user code.
     */
    private fun generateUserHash(userCode: String): String {
        // The hash depends only on the code, so the same code always gives the same hash.
        return cryptoKeyProvider.sha256(userCode)
    }

    /**
     * Extension function to convert UserEntity to User domain model
     */
    private fun UserEntity.toDomainModel(): User {
        // A null username becomes an empty string; keystoreAlias and updatedAt are not carried
        // into the domain model.
        return User(
            id = id,
            instanceId = instanceId,
            userCode = userCode,
            username = username ?: "",
            userHash = userHash,
            publicKey = publicKey,
            createdAt = createdAt
        )
    }
}
