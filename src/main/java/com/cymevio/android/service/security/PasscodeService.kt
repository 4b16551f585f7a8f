package com.cymevio.android.service.security

/**
 * Service interface for managing passcode operations.
 * Provides passcode hashing, verification, and rate limiting.
 */
interface PasscodeService {

    companion object {
        const val MIN_PASSCODE_LENGTH = 6
        const val MAX_PASSCODE_LENGTH = 32
        const val PASSCODE_SALT = "prvc_passcode_v1"
        /** Number of PBKDF2 iterations for passcode hashing */
        const val PASSCODE_HASH_ITERATIONS = 100_000
        /** PBKDF2 salt for v2 hashing */
        val PASSCODE_SALT_V2 = "prvc_passcode_v2_pbkdf2".toByteArray()
        /** Version prefix for new PBKDF2-based hashes */
        const val HASH_V2_PREFIX = "v2:"
        const val LOCKOUT_THRESHOLD = 5
        const val LOCKOUT_DURATION_MS = 15 * 60 * 1000L // 15 minutes

        // Final wipe threshold - wipe after 10 failed attempts
        const val WIPE_THRESHOLD = 10

        // Allowed characters: A-Z (uppercase), 0-9
        const val ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }

    /**
     * Set up a new passcode.
     *
     * @param passcode The passcode to set (must meet requirements)
     */
    suspend fun setPasscode(passcode: CharArray)

    /**
     * Check if a passcode is configured.
     *
     * @return true if a passcode hash is stored
     */
    suspend fun hasPasscode(): Boolean

    /**
     * Verify if the entered passcode is correct.
     *
     * @param passcode The passcode entered by the user
     * @return true if the passcode matches
     */
    suspend fun verifyPasscode(passcode: CharArray): Boolean

    /**
     * Check if the app is currently locked out due to too many failed attempts.
     *
     * @return true if locked out
     */
    suspend fun isLockedOut(): Boolean

    /**
     * Get the remaining lockout time in seconds.
     *
     * @return remaining lockout time
     */
    suspend fun getLockoutRemainingSeconds(): Long

    /**
     * Reset the failed attempt counter.
     */
    suspend fun resetFailedAttempts()

    /**
     * Increment the failed attempt counter.
     */
    suspend fun incrementFailedAttempts()

    /**
     * Get the current failed attempt count.
     */
    suspend fun getFailedAttempts(): Int

    /**
     * Check if the wipe threshold is reached and a wipe should be triggered.
     *
     * @return true if wipe threshold reached
     */
    suspend fun shouldWipe(): Boolean

    /**
     * Reset the passcode.
     */
    suspend fun resetPasscode()

    /**
     * Change the passcode after verifying the old one.
     *
     * @param oldPasscode The current passcode
     * @param newPasscode The new passcode to set
     * @return true if change succeeded
     */
    suspend fun changePasscode(oldPasscode: CharArray, newPasscode: CharArray): Boolean

    /**
     * Compute the versioned hash string for a passcode.
     *
     * @param passcode The passcode to hash
     * @return Hash string
     */
    suspend fun computePasscodeHash(passcode: CharArray): String
}
