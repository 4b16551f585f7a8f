/*
 * Declares the local settings store: registration identity, verification-code rotation and
 * rollback, brute-force and panic-PIN hardening, and chat, transfer and search options. Values are
 * read mostly through Flows and written through suspend setters. Combined setters write several
 * fields in one call.
 */
package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.UserPreferences

import kotlinx.coroutines.flow.Flow

interface UserPreferencesRepository {
    suspend fun setLoginCodeHash(loginCodeHash: String)
    val instanceId: Flow<String>
    suspend fun setInstanceId(instanceId: String)
    val username: Flow<String?>
    suspend fun setUsername(username: String)
    suspend fun setKeyPair(publicKey: String, keystoreAlias: String)
    suspend fun setPublicKey(publicKey: String)
    suspend fun setKeystoreAlias(keystoreAlias: String)
    suspend fun setUserCode(userCode: String)
    suspend fun setUserHash(userHash: String)
    /**
     * Writes the code and hash in one call, so they are not set by two separate calls.
     */
    suspend fun setUserCodeAndHash(userCode: String, userHash: String)
    suspend fun setRegistrationData(instanceId: String, username: String, userHash: String, publicKey: String, keystoreAlias: String, loginCodeHash: String)
    val isRegistered: Flow<Boolean>
    suspend fun getCodeExpirationDate(): Long
    suspend fun setCodeExpirationDate(epochMillis: Long)
    // Security hardening: brute force protection
    val failedAttempts: Flow<Int>
    /**
     * Returns an Int, so the caller can check the attempt count right after incrementing it.
     */
    suspend fun incrementFailedAttempts(): Int
    suspend fun resetFailedAttempts()
    suspend fun getCodeVerificationUseCount(): Int
    suspend fun setCodeVerificationUseCount(count: Int)

    // Security hardening: panic wipe
    val panicPinEnabled: Flow<Boolean>
    suspend fun setPanicPinEnabled(enabled: Boolean)
    suspend fun setPanicPinHash(panicPinHash: String)
    /** Sets the panic-PIN hash and the enabled flag together. */
    suspend fun configurePanicPin(panicPinHash: String, enabled: Boolean)

    // Security hardening: previous rotation state (for verification code rollback)
    suspend fun savePreviousRotationState(userCode: String, userHash: String, expiration: Long, useCount: Int)
    /**
     * These getters read back what savePreviousRotationState stored. The code and hash are
     * nullable when nothing is saved.
     */
    suspend fun getPreviousUserCode(): String?
    suspend fun getPreviousUserHash(): String?
    suspend fun getPreviousCodeExpiration(): Long
    /**
     * This count is nullable, while getPreviousCodeExpiration returns a plain Long.
     */
    suspend fun getPreviousCodeVerificationUseCount(): Int?
    suspend fun clearPreviousRotationState()

    /**
     * Takes an absolute end time in epoch milliseconds, not a duration.
     */
    suspend fun setLockoutEndTime(endTimeMillis: Long)

    // Connection lifetime settings
    suspend fun setConnectionLifetime(lifetime: String)

    // Message expiration mode
    suspend fun setMessageExpirationMode(mode: Int)
    /**
     * The duration is a Double, matching the expirationDurationSeconds type in
     * MessageRepository.sendMessage.
     */
    suspend fun setMessageExpirationDuration(duration: Double)

    // File transfer settings
    suspend fun setChunkSize(size: Int)
    suspend fun setCompressImages(enabled: Boolean)
    suspend fun setImageQuality(quality: String)

    // Chat settings
    suspend fun setReturnKeySends(enabled: Boolean)
    suspend fun markFailedMessageTooltipSeen()

    // Search settings
    suspend fun setSearchProvider(provider: String)
    suspend fun clearAll()

    // Relay-only / diagnostic ports
    /**
     * Relay-only enforcement flag. Written via [setForceRelayOnly].
     */
    val forceRelayOnly: Flow<Boolean>
    suspend fun setForceRelayOnly(enabled: Boolean)

    /**
     * Exposes all settings as one UserPreferences stream, next to the separate per-field Flows.
     */
    val userPreferences: Flow<UserPreferences>
}
