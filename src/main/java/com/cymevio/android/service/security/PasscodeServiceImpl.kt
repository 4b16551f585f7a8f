package com.cymevio.android.service.security

import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.encryption.EncryptionService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implementation of [PasscodeService].
 *
 * ## Storage
 * The passcode hash is stored via [UserPreferencesRepository], encrypted with
 * the passcode key from [CryptoKeyProvider].
 *
 * ## Hash Format
 * The hash is stored in format "v2:<hash>" (PBKDF2 with a fixed salt) or as a bare
 * 64-char hex string (legacy, unsalted SHA-256, auto-migrated on successful verification).
 *
 * ## Security Notes
 * - PBKDF2 with 100,000 iterations via [EncryptionService]
 * - Accepts any alphanumeric input (letters + numbers allowed)
 * - Constant-time comparison to prevent timing attacks
 * - Legacy unsalted hashes are automatically upgraded to PBKDF2 on successful auth
 *
 * ## Passcode Format
 * Must be exactly 6 alphanumeric characters (A-Z, a-z, 0-9); input is uppercased.
 */
@Singleton
class PasscodeServiceImpl @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
    private val encryptionService: EncryptionService,
    private val cryptoKeyProvider: CryptoKeyProvider
) : PasscodeService {

    /** Application-scoped coroutine scope for background work (e.g., hash migration). */
    private val migrationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serializes hash writes between background migration and passcode changes. */
    private val hashWriteMutex = Mutex()

    companion object {
        private const val TAG = "PasscodeService"
    }

    /**
     * Sets a new passcode.
     *
     * ## Memory Safety
     * The [passcode] char array is zeroed after hashing to minimize the window
     * during which the plaintext passcode resides in heap memory.
     */
    override suspend fun setPasscode(passcode: CharArray) {
        // Uppercase implicitly using a copy for hashing, then zero safely
        val uppercased = CharArray(passcode.size) { i -> passcode[i].uppercaseChar() }
        try {
            validatePasscode(uppercased)

            val hash = hashPasscode(uppercased)
            val encryptedHash = cryptoKeyProvider.encryptString(
                cryptoKeyProvider.passcodeKeyAlias, hash
            )
            userPreferencesRepository.setLoginCodeHash(encryptedHash)
            userPreferencesRepository.resetFailedAttempts()
        } finally {
            // Zero both the original and uppercased char arrays to minimize
            // plaintext passcode exposure window in heap memory
            java.util.Arrays.fill(passcode, '\u0000')
            java.util.Arrays.fill(uppercased, '\u0000')
        }
    }

    /**
     * Verifies a passcode against the stored hash.
     *
     * Returns false while locked out or when no passcode is stored.
     * On success with a legacy hash, migrates the stored hash to PBKDF2 in the background.
     */
    override suspend fun verifyPasscode(passcode: CharArray): Boolean {
        val uppercased = CharArray(passcode.size) { i -> passcode[i].uppercaseChar() }
        try {
            if (isLockedOut()) {
                return false
            }

            val storedHash = getStoredHash()
            if (storedHash == null) {
                return false
            }

            val decryptedStoredHash = try {
                cryptoKeyProvider.decryptString(
                    cryptoKeyProvider.passcodeKeyAlias, storedHash
                )
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e // Preserve structured concurrency
            } catch (e: Exception) {
                if (storedHash.length == 64 && storedHash.all { it.isLetterOrDigit() }) {
                    android.util.Log.w(TAG, "Keystore decryption failed, accepting legacy plaintext hash")
                    storedHash
                } else {
                    android.util.Log.e(TAG, "Keystore decryption failed and stored value is not legacy format")
                    return false
                }
            }

            val isValid = if (decryptedStoredHash.startsWith("v2:")) {
                val inputHash = hashPasscode(uppercased)
                encryptionService.constantTimeEquals(decryptedStoredHash, inputHash)
            } else {
                // Legacy unsalted SHA-256 fallback
                val inputHashLegacy = hashPasscodeLegacy(uppercased)
                encryptionService.constantTimeEquals(decryptedStoredHash, inputHashLegacy)
            }

            if (isValid && !decryptedStoredHash.startsWith("v2:")) {
                // Auto-migrate legacy hash to PBKDF2 on successful authentication.
                // Copy the char array since the uppercased array is zeroed in the
                // `finally` block below as soon as this method returns. The async
                // coroutine must use its own independent copy to avoid racing with
                // that zeroing.
                val passcodeCopy = uppercased.copyOf()
                migrationScope.launch {
                    try {
                        val newHash = hashPasscode(passcodeCopy) // produces v2: format
                        val encryptedHash = cryptoKeyProvider.encryptString(
                            cryptoKeyProvider.passcodeKeyAlias, newHash
                        )
                        hashWriteMutex.withLock {
                            if (getStoredHash() == storedHash) {
                                userPreferencesRepository.setLoginCodeHash(encryptedHash)
                                android.util.Log.i(TAG, "Passcode hash migrated to v2 (PBKDF2)")
                            }
                        }
                    } catch (e: Exception) {
                        // Debug-only: migration failures are non-critical (hash still works via legacy path).
                        if (com.cymevio.android.BuildConfig.DEBUG) {
                            android.util.Log.w(TAG, "Passcode migration failed: ${e.message}")
                        }
                    } finally {
                        java.util.Arrays.fill(passcodeCopy, '\u0000')
                    }
                }
            }

            return isValid
        } finally {
            // Zero both original and uppercased arrays
            java.util.Arrays.fill(passcode, '\u0000')
            java.util.Arrays.fill(uppercased, '\u0000')
        }
    }

    override suspend fun hasPasscode(): Boolean {
        val hash = getStoredHash()
        return !hash.isNullOrEmpty()
    }

    override suspend fun changePasscode(oldPasscode: CharArray, newPasscode: CharArray): Boolean {
        try {
            if (!verifyPasscode(oldPasscode)) {
                return false
            }
    
            val uppercasedNew = CharArray(newPasscode.size) { i -> newPasscode[i].uppercaseChar() }
            try {
                validatePasscode(uppercasedNew)
    
                val newHash = hashPasscode(uppercasedNew)
                val encryptedHash = cryptoKeyProvider.encryptString(
                    cryptoKeyProvider.passcodeKeyAlias, newHash
                )
                hashWriteMutex.withLock {
                    userPreferencesRepository.setLoginCodeHash(encryptedHash)
                }
                userPreferencesRepository.resetFailedAttempts()
                return true
            } finally {
                java.util.Arrays.fill(uppercasedNew, '\u0000')
            }
        } finally {
            java.util.Arrays.fill(newPasscode, '\u0000')
        }
    }

    override suspend fun resetPasscode() {
        userPreferencesRepository.setLoginCodeHash("")
        userPreferencesRepository.resetFailedAttempts()
    }

    override suspend fun incrementFailedAttempts() {
        val newCount = userPreferencesRepository.incrementFailedAttempts()

        // Escalated lockout of 15 minutes from 5 failures until the wipe threshold of 10
        if (newCount >= 5 &&
            newCount < 10
        ) {
            val lockoutEndTime =
                System.currentTimeMillis() + 900_000L
            userPreferencesRepository.setLockoutEndTime(lockoutEndTime)
        }
    }

    override suspend fun resetFailedAttempts() {
        userPreferencesRepository.resetFailedAttempts()
    }

    override suspend fun getFailedAttempts(): Int {
        return userPreferencesRepository.failedAttempts.first()
    }

    override suspend fun isLockedOut(): Boolean {
        val preferences = userPreferencesRepository.userPreferences.first()
        return preferences.isLockedOut(System.currentTimeMillis())
    }

    override suspend fun getLockoutRemainingSeconds(): Long {
        val preferences = userPreferencesRepository.userPreferences.first()
        val remainingMs = preferences.remainingLockoutTimeMs(System.currentTimeMillis())
        return (remainingMs + 999) / 1000
    }

    override suspend fun shouldWipe(): Boolean {
        return getFailedAttempts() >= 10
    }

    override suspend fun computePasscodeHash(passcode: CharArray): String {
        val uppercased = CharArray(passcode.size) { i -> passcode[i].uppercaseChar() }
        try {
            return hashPasscode(uppercased)
        } finally {
            java.util.Arrays.fill(passcode, '\u0000')
            java.util.Arrays.fill(uppercased, '\u0000')
        }
    }

    /**
     * Validates the passcode format.
     *
     * @throws IllegalArgumentException if the passcode is invalid
     */
    private fun validatePasscode(passcode: CharArray) {
        if (passcode.size != 6) {
            throw IllegalArgumentException("Passcode must be exactly 6 characters")
        }
        for (c in passcode) {
            if (c !in PasscodeService.ALLOWED_CHARACTERS) {
                throw IllegalArgumentException(
                    "Passcode must contain only letters (A-Z) and numbers (0-9)"
                )
            }
        }
    }

    /**
     * Hashes a passcode using PBKDF2 with a fixed salt.
     * Returns format: "v2:<hex>"
     *
     * ## Memory Safety
     * Does NOT zero [passcode] — the caller is responsible for cleanup.
     * [String(passcode)] creates an immutable JVM heap string that cannot be zeroed;
     * callers minimize the exposure window by zeroing their arrays in `finally` blocks.
     *
     * ## Threading
     * Offloads PBKDF2's 100,000 iterations to Dispatchers.IO
     * to avoid blocking the caller's dispatcher.
     */
    private suspend fun hashPasscode(passcode: CharArray): String = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val input = "prvc_passcode_v1${String(passcode)}" // internal pepper
        val hash = encryptionService.pbkdf2Hash(input, PasscodeService.PASSCODE_SALT_V2, 100_000)
        "v2:$hash"
    }

    /**
     * Legacy unsalted hash fallback for migrating older passcodes.
     * Returns raw 64-char unsalted SHA-256 (bare hex, no prefix).
     *
     * ## Memory Safety
     * Does NOT zero [passcode] — the caller is responsible for cleanup.
     */
    private fun hashPasscodeLegacy(passcode: CharArray): String {
        val input = "prvc_passcode_v1${String(passcode)}"
        return encryptionService.sha256(input)
    }

    /**
     * Gets the stored passcode hash, or null if none is stored.
     */
    private suspend fun getStoredHash(): String? {
        val preferences = userPreferencesRepository.userPreferences.first()
        
        // Return the raw stored value. verifyPasscode handles decryption if keystore is available.
        // This ensures that legacy plaintext data is NOT immediately corrupted by decryption attempts
        // if Keystore fails.
        return preferences.loginCodeHash.ifEmpty { null }
    }
}
