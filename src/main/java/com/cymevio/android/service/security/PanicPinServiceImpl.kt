package com.cymevio.android.service.security

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.encryption.EncryptionService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Implementation of PanicPinService.
 * Handles secure storage and verification of panic PIN.
 */
@Singleton
class PanicPinServiceImpl @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
    private val encryptionService: EncryptionService,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val passcodeService: PasscodeService
) : PanicPinService {

    companion object {
        private const val TAG = "PanicPinService"
    }

    /** Scope for background migration of panic PIN hash to v2 (PBKDF2). */
    private val migrationScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    override suspend fun setPanicPin(pin: CharArray) {
        // Normalize to uppercase for case-insensitive comparison
        val uppercasePin = CharArray(pin.size) { pin[it].uppercaseChar() }
        try {
            // Validation runs on the uppercased copy. For example, "ab12cd" passes and is stored
            // as the hash of "AB12CD".
            validatePin(uppercasePin)
            val saltedHash = hashPin(uppercasePin)
            // Panic PIN hash is encrypted with its own key alias
            val encryptedHash = cryptoKeyProvider.encryptString(
                cryptoKeyProvider.panicPinKeyAlias,
                saltedHash
            )
            // Setting a PIN also enables it at once.
            userPreferencesRepository.configurePanicPin(encryptedHash, true)
        } finally {
            // Zero out the PIN chars from memory
            java.util.Arrays.fill(pin, '\u0000')
            java.util.Arrays.fill(uppercasePin, '\u0000')
        }
    }

    override suspend fun hasPanicPin(): Boolean {
        val prefs = userPreferencesRepository.userPreferences.first()
        return !prefs.panicPinHash.isNullOrEmpty()
    }

    override suspend fun isPanicPin(pin: CharArray): Boolean {
        // Normalize to uppercase for case-insensitive comparison
        val uppercasePin = CharArray(pin.size) { pin[it].uppercaseChar() }
        try {
            val prefs = userPreferencesRepository.userPreferences.first()
            // A disabled PIN never matches, even if a hash is still stored.
            if (!prefs.panicPinEnabled) return false

            val storedEncrypted = prefs.panicPinHash
            if (storedEncrypted.isNullOrEmpty()) return false

            // Decrypt with panic PIN-specific key alias.
            // Fall back to plaintext only when the stored value looks like a legacy SHA-256 hash.
            val storedHash = try {
            cryptoKeyProvider.decryptString(cryptoKeyProvider.panicPinKeyAlias, storedEncrypted)
        } catch (@Suppress("SwallowedException") e: java.util.concurrent.CancellationException) {
            // Rethrown so that cancellation is not mistaken for a decryption failure and sent into
            // the legacy fallback.
            throw e
        } catch (@Suppress("SwallowedException") e: Exception) {
            // Only fall back to plaintext for stored values of 64 alphanumeric chars (legacy SHA-256)
            if (storedEncrypted.length == 64 && storedEncrypted.all { it.isLetterOrDigit() }) {
                Log.w(TAG, "Keystore decryption failed, accepting legacy plaintext hash")
                storedEncrypted
            } else {
                Log.e(TAG, "Keystore decryption failed and stored value is not legacy format")
                return false
            }
        }

            // Support both v1 (SHA-256) and v2 (PBKDF2) panic PIN hashes.
            // v2 hashes are prefixed with "v2:".
            val matches = if (storedHash.startsWith("v2:")) {
                val computedV2 = hashPin(uppercasePin)
                encryptionService.constantTimeEquals(storedHash, computedV2)
            } else {
                val computedLegacy = hashPinLegacy(uppercasePin)
                encryptionService.constantTimeEquals(storedHash, computedLegacy)
            }

            // Auto-migrate legacy SHA-256 hash to v2 (PBKDF2) on successful match.
            if (matches && !storedHash.startsWith("v2:")) {
                // Copy needed because the finally block zeroes uppercasePin as soon as this method
                // returns, which can happen before the launched coroutine hashes it. The coroutine
                // zeroes its own copy.
                val pinCopy = uppercasePin.copyOf()
                migrationScope.launch {
                    try {
                        val v2Hash = hashPin(pinCopy)
                        val encryptedV2 = cryptoKeyProvider.encryptString(
                            cryptoKeyProvider.panicPinKeyAlias,
                            v2Hash
                        )
                        userPreferencesRepository.configurePanicPin(encryptedV2, prefs.panicPinEnabled)
                        Log.i(TAG, "Panic PIN hash migrated to v2 (PBKDF2)")
                    } catch (e: Exception) {
                        if (com.cymevio.android.BuildConfig.DEBUG) Log.w(TAG, "Panic PIN migration failed: ${e.message}")
                    } finally {
                        java.util.Arrays.fill(pinCopy, '\u0000')
                    }
                }
            }

            return matches
        } finally {
            // Zero out the input PIN from memory
            java.util.Arrays.fill(pin, '\u0000')
            java.util.Arrays.fill(uppercasePin, '\u0000')
        }
    }

    override suspend fun isPinSameAsPasscode(pin: CharArray): Boolean {
        val uppercasePin = CharArray(pin.size) { pin[it].uppercaseChar() }
        try {
            val prefs = userPreferencesRepository.userPreferences.first()
            // With no passcode hash stored, nothing can collide, so this returns false.
            val encryptedPasscodeHash = prefs.loginCodeHash.takeIf { it.isNotEmpty() } ?: return false

            val storedPasscodeHash = try {
                cryptoKeyProvider.decryptString(cryptoKeyProvider.passcodeKeyAlias, encryptedPasscodeHash)
            } catch (e: java.util.concurrent.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Legacy plaintext fallback for pre-encryption hashes
                if (BuildConfig.DEBUG) Log.d(TAG, "Passcode decryption failed, treating as legacy plaintext hash")
                // Unlike the panic PIN path, any decryption failure here falls back to comparing
                // the raw stored value.
                encryptedPasscodeHash
            }
            // Compute the PIN hash with the same algorithm as the stored passcode hash.
            val pinHash = if (storedPasscodeHash.startsWith("v2:")) {
                // Passes a copy; uppercasePin itself is still zeroed in the finally below.
                passcodeService.computePasscodeHash(uppercasePin.copyOf())
            } else {
                // This must reproduce the stored v1 passcode hash exactly. The prefix and the
                // uppercasing must match how that hash was made, or it never matches.
                encryptionService.sha256("prvc_passcode_v1" + String(uppercasePin))
            }

            return encryptionService.constantTimeEquals(storedPasscodeHash, pinHash)
        } finally {
            java.util.Arrays.fill(pin, '\u0000')
            java.util.Arrays.fill(uppercasePin, '\u0000')
        }
    }

    override suspend fun clearPanicPin() {
        userPreferencesRepository.setPanicPinHash("")
        userPreferencesRepository.setPanicPinEnabled(false)
    }

    override suspend fun enablePanicPin() {
        // Enabling without a stored hash does nothing.
        if (hasPanicPin()) {
            userPreferencesRepository.setPanicPinEnabled(true)
        }
    }

    override suspend fun disablePanicPin() {
        userPreferencesRepository.setPanicPinEnabled(false)
    }

    override suspend fun isPanicPinEnabled(): Boolean {
        val prefs = userPreferencesRepository.userPreferences.first()
        // Both checks are needed because the flag and the hash are stored separately.
        return prefs.panicPinEnabled && !prefs.panicPinHash.isNullOrEmpty()
    }

    /**
     * Validates that the PIN meets requirements:
     * - Exactly 6 characters
     * - Alphanumeric only
     */
    private fun validatePin(pin: CharArray) {
        require(pin.size == PanicPinService.PIN_LENGTH) {
            "Panic PIN must be exactly 6 characters"
        }
        require(pin.all { it.isLetterOrDigit() }) {
            "Panic PIN must contain only alphanumeric characters"
        }
    }

    /**
     * Creates a salted hash of the PIN for secure storage (v2).
     * Uses PBKDF2 with 100,000 iterations.
     * Result prefixed with "v2:" for format detection.
     * Runs on IO dispatcher.
     */
    private suspend fun hashPin(pin: CharArray): String = withContext(Dispatchers.IO) {
        // The salt is fixed, so the same PIN always gives the same hash, and isPanicPin relies on
        // that to recompute and compare. Changing the prefix, salt or iteration count makes every
        // stored v2 hash unmatchable.
        val pbkdf2Hash = encryptionService.pbkdf2Hash(
            "prvc_panic_pin_v1${String(pin)}",
            PanicPinService.PANIC_PIN_SALT_V2,
            100_000
        )
        "v2:$pbkdf2Hash"
    }

    /**
     * Legacy SHA-256 hash for backwards compatibility with v1 panic PINs.
     */
    private fun hashPinLegacy(pin: CharArray): String {
        // Same prefix string as v2. Changing it breaks matching of existing v1 hashes.
        return encryptionService.sha256("prvc_panic_pin_v1${String(pin)}")
    }
}
