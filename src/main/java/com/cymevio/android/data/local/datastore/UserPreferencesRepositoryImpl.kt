/*
 * Stores the user's settings, registration identity, login-lockout counters and code-rotation
 * state in one Preferences DataStore and exposes them through the domain repository interface.
 * Reads come in two forms: flows built on dataStore.data, which re-emit on every change and fall
 * back to empty preferences on IOException, and suspend getters that take a single snapshot with
 * first(). Every write goes through dataStore.edit, and methods that set several keys do so in one
 * edit, so observers never see half of the update. The userPreferences flow and isRegistered share
 * the same five-key registration test, and mapToUserPreferences supplies the default for every
 * field.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.UserPreferencesRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Holds no state of its own beyond the injected DataStore, so every consumer of the singleton
 * reads and writes the same store.
 */
@Singleton
class UserPreferencesRepositoryImpl @Inject constructor(
    private val dataStore: DataStore<Preferences>
) : UserPreferencesRepository {

    /**
     * Emits the defaults object unless all five registration keys exist, and the full mapping once
     * they do; because the test matches isRegistered, a non-default emission here coincides with
     * isRegistered being true.
     */
    override val userPreferences: Flow<UserPreferences> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                // An unreadable store is treated as empty, so collectors get defaults instead of a
                // terminated flow; every flow below repeats this fallback.
                emit(emptyPreferences())
            } else {
                // Only upstream errors from dataStore.data reach this catch; any other exception
                // is rethrown and ends the flow for its collector.
                throw exception
            }
        }
        .map { preferences ->
            val instanceId = preferences[PreferencesKeys.INSTANCE_ID]
            val userCode = preferences[PreferencesKeys.USER_CODE]
            val loginCodeHash = preferences[PreferencesKeys.LOGIN_CODE_HASH]
            val publicKey = preferences[PreferencesKeys.PUBLIC_KEY]
            val keystoreAlias = preferences[PreferencesKeys.KEYSTORE_ALIAS]

            // USER_CODE is part of this check, but setRegistrationData never writes it. After
            // registration alone this flow stays at the defaults until setUserCode or
            // setUserCodeAndHash also runs. USERNAME and USER_HASH are not required here.
            if (instanceId == null || userCode == null || loginCodeHash == null ||
                publicKey == null || keystoreAlias == null
            ) {
                UserPreferences()
            } else {
                mapToUserPreferences(preferences)
            }
        }

    /**
     * An absent key maps to an empty string, so collectors cannot tell an unset id from one stored
     * as empty.
     */
    override val instanceId: Flow<String> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences -> preferences[PreferencesKeys.INSTANCE_ID] ?: "" }

    /**
     * Unlike instanceId, this stays null while no username has been written, including after
     * clearAll.
     */
    override val username: Flow<String?> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences -> preferences[PreferencesKeys.USERNAME] }

    /**
     * Checks only that each key exists, not its value, so a key stored as an empty string still
     * counts as present.
     */
    override val isRegistered: Flow<Boolean> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            val instanceId = preferences[PreferencesKeys.INSTANCE_ID]
            val userCode = preferences[PreferencesKeys.USER_CODE]
            val loginCodeHash = preferences[PreferencesKeys.LOGIN_CODE_HASH]
            val publicKey = preferences[PreferencesKeys.PUBLIC_KEY]
            val keystoreAlias = preferences[PreferencesKeys.KEYSTORE_ALIAS]

            instanceId != null && userCode != null && loginCodeHash != null &&
                publicKey != null && keystoreAlias != null
        }

    /**
     * An absent key reads as zero, the same as the explicit 0 that resetFailedAttempts writes.
     */
    override val failedAttempts: Flow<Int> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            preferences[PreferencesKeys.FAILED_ATTEMPTS] ?: 0
        }

    /**
     * Reads false until setPanicPinEnabled or configurePanicPin writes the flag.
     */
    override val panicPinEnabled: Flow<Boolean> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            preferences[PreferencesKeys.PANIC_PIN_ENABLED] ?: false
        }

    /**
     * Reads false until setForceRelayOnly stores a value.
     */
    override val forceRelayOnly: Flow<Boolean> = dataStore.data
        .catch { exception ->
            if (exception is IOException) {
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            preferences[PreferencesKeys.FORCE_RELAY_ONLY] ?: false
        }

    override suspend fun setInstanceId(instanceId: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.INSTANCE_ID] = instanceId
        }
    }

    /**
     * Writes USER_CODE alone; two separate calls for code and hash can let observers see the new
     * code next to the old hash, which setUserCodeAndHash avoids.
     */
    override suspend fun setUserCode(userCode: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.USER_CODE] = userCode
        }
    }

    /**
     * The stored name is what the username flow emits; no length or emptiness check is made.
     */
    override suspend fun setUsername(username: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.USERNAME] = username
        }
    }

    override suspend fun setUserHash(userHash: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.USER_HASH] = userHash
        }
    }

    override suspend fun setUserCodeAndHash(userCode: String, userHash: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.USER_CODE] = userCode
            // Both keys change in one edit, so no emission carries one new value with the other
            // old.
            preferences[PreferencesKeys.USER_HASH] = userHash
        }
    }

    /**
     * With setKeystoreAlias this sets the same two keys as setKeyPair, but as two edits instead of
     * one.
     */
    override suspend fun setPublicKey(publicKey: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PUBLIC_KEY] = publicKey
        }
    }

    override suspend fun setKeystoreAlias(keystoreAlias: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
        }
    }

    override suspend fun setKeyPair(publicKey: String, keystoreAlias: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PUBLIC_KEY] = publicKey
            // Public key and alias are written together, so a collector never sees a key paired
            // with a stale alias.
            preferences[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
        }
    }

    /**
     * Counts toward the registration test, so this write alone can make isRegistered true once the
     * other four keys exist.
     */
    override suspend fun setLoginCodeHash(loginCodeHash: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.LOGIN_CODE_HASH] = loginCodeHash
        }
    }

    /**
     * Read, increment and write happen inside one edit, and DataStore serializes edits, so two
     * concurrent calls yield consecutive counts. Example: a stored 2 becomes 3 and 3 is returned;
     * an absent key yields 1.
     */
    override suspend fun incrementFailedAttempts(): Int {
        var newCount = 0
        dataStore.edit { preferences ->
            val currentCount = preferences[PreferencesKeys.FAILED_ATTEMPTS] ?: 0
            newCount = currentCount + 1
            preferences[PreferencesKeys.FAILED_ATTEMPTS] = newCount
        }
        // newCount is set inside the transform and read only after edit returns, when the new
        // value has been written.
        return newCount
    }

    override suspend fun resetFailedAttempts() {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.FAILED_ATTEMPTS] = 0
            // Removing the lockout in the same edit keeps observers from seeing a zeroed count
            // beside an old lockout end; afterwards lockoutEndTime maps to 0L.
            preferences.remove(PreferencesKeys.LOCKOUT_END_TIME)
        }
    }

    /**
     * Stored exactly as given; no comparison with the current time happens here.
     */
    override suspend fun setLockoutEndTime(endTimeMillis: Long) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.LOCKOUT_END_TIME] = endTimeMillis
        }
    }

    /**
     * Sets only the hash; the enabled flag keeps whatever value it had.
     */
    override suspend fun setPanicPinHash(panicPinHash: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PANIC_PIN_HASH] = panicPinHash
        }
    }

    override suspend fun setPanicPinEnabled(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PANIC_PIN_ENABLED] = enabled
        }
    }

    override suspend fun configurePanicPin(panicPinHash: String, enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PANIC_PIN_HASH] = panicPinHash
            // Hash and flag change together, so the feature is never shown enabled with the
            // previous hash.
            preferences[PreferencesKeys.PANIC_PIN_ENABLED] = enabled
        }
    }

    override suspend fun setRegistrationData(
        instanceId: String,
        username: String,
        userHash: String,
        publicKey: String,
        keystoreAlias: String,
        loginCodeHash: String
    ) {
        // All six keys land in one edit, so a collector never sees a partly written registration.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.INSTANCE_ID] = instanceId
            preferences[PreferencesKeys.USERNAME] = username
            preferences[PreferencesKeys.USER_HASH] = userHash
            preferences[PreferencesKeys.PUBLIC_KEY] = publicKey
            preferences[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
            preferences[PreferencesKeys.LOGIN_CODE_HASH] = loginCodeHash
        }
    }

    override suspend fun setCodeExpirationDate(epochMillis: Long) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.CODE_EXPIRATION_DATE] = epochMillis
        }
    }

    /**
     * Takes one snapshot rather than observing; an absent key and a failed read both give 0L, so
     * callers cannot tell them apart.
     */
    override suspend fun getCodeExpirationDate(): Long {
        return try {
            dataStore.data.first()[PreferencesKeys.CODE_EXPIRATION_DATE] ?: 0L
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0L
        }
    }

    override suspend fun savePreviousRotationState(
        userCode: String,
        userHash: String,
        expiration: Long,
        useCount: Int
    ) {
        // The four PREVIOUS_ keys are written in one edit so they always describe the same
        // rotation; clearPreviousRotationState removes exactly these four.
        dataStore.edit { prefs ->
            prefs[PreferencesKeys.PREVIOUS_USER_CODE] = userCode
            prefs[PreferencesKeys.PREVIOUS_USER_HASH] = userHash
            prefs[PreferencesKeys.PREVIOUS_CODE_EXPIRATION] = expiration
            prefs[PreferencesKeys.PREVIOUS_CODE_VERIFICATION_USE_COUNT] = useCount
        }
    }

    /**
     * Returns null both when nothing was saved and when the read fails.
     */
    override suspend fun getPreviousUserCode(): String? {
        return try {
            dataStore.data.first()[PreferencesKeys.PREVIOUS_USER_CODE]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun getPreviousUserHash(): String? {
        return try {
            dataStore.data.first()[PreferencesKeys.PREVIOUS_USER_HASH]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Falls back to 0L on an absent key or a failed read, like getCodeExpirationDate.
     */
    override suspend fun getPreviousCodeExpiration(): Long {
        return try {
            dataStore.data.first()[PreferencesKeys.PREVIOUS_CODE_EXPIRATION] ?: 0L
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0L
        }
    }

    override suspend fun clearPreviousRotationState() {
        // Leaves the current code, hash, expiry and count keys untouched; only the saved previous
        // set is removed.
        dataStore.edit { prefs ->
            prefs.remove(PreferencesKeys.PREVIOUS_USER_CODE)
            prefs.remove(PreferencesKeys.PREVIOUS_USER_HASH)
            prefs.remove(PreferencesKeys.PREVIOUS_CODE_EXPIRATION)
            prefs.remove(PreferencesKeys.PREVIOUS_CODE_VERIFICATION_USE_COUNT)
        }
    }

    /**
     * A missing count reads as 0, while getPreviousCodeVerificationUseCount reads null, so only
     * the previous value distinguishes "never saved" from zero.
     */
    override suspend fun getCodeVerificationUseCount(): Int {
        return try {
            dataStore.data.first()[PreferencesKeys.CODE_VERIFICATION_USE_COUNT] ?: 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Stored without a range check; negative values are kept as given.
     */
    override suspend fun setCodeVerificationUseCount(count: Int) {
        dataStore.edit { prefs ->
            prefs[PreferencesKeys.CODE_VERIFICATION_USE_COUNT] = count
        }
    }

    override suspend fun getPreviousCodeVerificationUseCount(): Int? {
        return try {
            dataStore.data.first()[PreferencesKeys.PREVIOUS_CODE_VERIFICATION_USE_COUNT]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun setReturnKeySends(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.RETURN_KEY_SENDS] = enabled
        }
    }

    override suspend fun setConnectionLifetime(lifetime: String) {
        // The check runs before the edit, so an invalid value throws IllegalArgumentException and
        // nothing is written.
        require(lifetime in UserPreferences.LIFETIME_OPTIONS) { "Invalid lifetime: $lifetime" }
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.CONNECTION_LIFETIME] = lifetime
        }
    }

    /**
     * Any Int is accepted; its meaning is left to whoever reads messageExpirationMode.
     */
    override suspend fun setMessageExpirationMode(mode: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.MESSAGE_EXPIRATION_MODE] = mode
        }
    }

    /**
     * Stored as given, with no range or sign check.
     */
    override suspend fun setMessageExpirationDuration(duration: Double) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.MESSAGE_EXPIRATION_DURATION] = duration
        }
    }

    override suspend fun setCompressImages(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.COMPRESS_IMAGES] = enabled
        }
    }

    /**
     * Any string is stored; only the default applied in mapToUserPreferences is fixed here.
     */
    override suspend fun setImageQuality(quality: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.IMAGE_QUALITY] = quality
        }
    }

    override suspend fun setChunkSize(size: Int) {
        // Out-of-range values are clamped, not rejected: a size above MAX_CHUNK_SIZE is stored as
        // MAX_CHUNK_SIZE, one below MIN_CHUNK_SIZE as MIN_CHUNK_SIZE.
        val clampedSize = size.coerceIn(UserPreferences.MIN_CHUNK_SIZE, UserPreferences.MAX_CHUNK_SIZE)
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.CHUNK_SIZE] = clampedSize
        }
    }

    /**
     * Any string is stored; absent, the mapping supplies its own default.
     */
    override suspend fun setSearchProvider(provider: String) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SEARCH_PROVIDER] = provider
        }
    }

    override suspend fun setForceRelayOnly(enabled: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.FORCE_RELAY_ONLY] = enabled
        }
    }

    /**
     * Only ever sets true; the flag returns to its default only through clearAll.
     */
    override suspend fun markFailedMessageTooltipSeen() {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.HAS_SEEN_FAILED_TOOLTIP] = true
        }
    }

    override suspend fun clearAll() {
        // This removes every key. Afterwards userPreferences emits the defaults, isRegistered is
        // false, and counters and toggles read back their defaults.
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }

    /**
     * Builds the full settings object from one snapshot, giving each absent key a default;
     * panicPinHash is the one field left null instead. When reached from userPreferences the five
     * registration keys are already non-null, so their empty-string fallbacks matter only for
     * snapshots passed in directly.
     */
    internal fun mapToUserPreferences(preferences: Preferences): UserPreferences {
        return UserPreferences(
            instanceId = preferences[PreferencesKeys.INSTANCE_ID] ?: "",
            userCode = preferences[PreferencesKeys.USER_CODE] ?: "",
            loginCodeHash = preferences[PreferencesKeys.LOGIN_CODE_HASH] ?: "",
            publicKey = preferences[PreferencesKeys.PUBLIC_KEY] ?: "",
            keystoreAlias = preferences[PreferencesKeys.KEYSTORE_ALIAS] ?: "",
            username = preferences[PreferencesKeys.USERNAME] ?: "",
            userHash = preferences[PreferencesKeys.USER_HASH] ?: "",
            failedAttempts = preferences[PreferencesKeys.FAILED_ATTEMPTS] ?: 0,
            lockoutEndTime = preferences[PreferencesKeys.LOCKOUT_END_TIME] ?: 0L,
            panicPinHash = preferences[PreferencesKeys.PANIC_PIN_HASH],
            panicPinEnabled = preferences[PreferencesKeys.PANIC_PIN_ENABLED] ?: false,
            returnKeySends = preferences[PreferencesKeys.RETURN_KEY_SENDS] ?: false,
            connectionLifetime = preferences[PreferencesKeys.CONNECTION_LIFETIME] ?: "24 hours",
            messageExpirationMode = preferences[PreferencesKeys.MESSAGE_EXPIRATION_MODE] ?: 0,
            messageExpirationDuration = preferences[PreferencesKeys.MESSAGE_EXPIRATION_DURATION] ?: 0.0,
            compressImages = preferences[PreferencesKeys.COMPRESS_IMAGES] ?: true,
            imageQuality = preferences[PreferencesKeys.IMAGE_QUALITY] ?: "25%",
            chunkSize = preferences[PreferencesKeys.CHUNK_SIZE] ?: UserPreferences.DEFAULT_CHUNK_SIZE,
            searchProvider = preferences[PreferencesKeys.SEARCH_PROVIDER] ?: "DuckDuckGo",
            forceRelayOnly = preferences[PreferencesKeys.FORCE_RELAY_ONLY] ?: false,
            hasSeenFailedMessageTooltip = preferences[PreferencesKeys.HAS_SEEN_FAILED_TOOLTIP] ?: false
        )
    }
}
