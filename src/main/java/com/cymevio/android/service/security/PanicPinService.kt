package com.cymevio.android.service.security

/**
 * Service interface for panic PIN management.
 * The panic PIN is a secondary 6-digit PIN that must differ from the regular passcode.
 *
 * Hash format:
 * - v2: "v2:" prefix followed by the PBKDF2 hash
 */
interface PanicPinService {

    companion object {
        /** Fixed length for panic PIN in digits */
        const val PIN_LENGTH = 6

        /** Number of PBKDF2 iterations for panic PIN hashing (v2) */
        const val PIN_HASH_ITERATIONS = 100_000

        /** Legacy salt (v1) */
        const val PANIC_PIN_SALT = "prvc_panic_pin_v1"

        /** PBKDF2 salt for v2 hashing */
        val PANIC_PIN_SALT_V2 = "prvc_panic_pin_v2_pbkdf2".toByteArray()

        /** Version prefix for new PBKDF2-based hashes */
        const val HASH_V2_PREFIX = "v2:"
    }

    /**
     * Set a new panic PIN.
     *
     * @param pin The 6-digit panic PIN to set
     */
    suspend fun setPanicPin(pin: CharArray)

    /**
     * Check if a panic PIN is configured.
     *
     * @return true if a panic PIN hash is stored
     */
    suspend fun hasPanicPin(): Boolean

    /**
     * Verify if the entered PIN matches the stored panic PIN.
     *
     * @param pin The PIN entered during login
     * @return true if the entered PIN matches the panic PIN
     */
    suspend fun isPanicPin(pin: CharArray): Boolean

    /**
     * Check if the panic PIN feature is enabled.
     * @return true if panic PIN feature is enabled
     */
    suspend fun isPanicPinEnabled(): Boolean

    /**
     * Enable the panic PIN feature.
     */
    suspend fun enablePanicPin()

    /**
     * Disable the panic PIN feature.
     */
    suspend fun disablePanicPin()

    /**
     * Clear the panic PIN completely.
     */
    suspend fun clearPanicPin()

    /**
     * Check if the given PIN matches the regular passcode.
     * Used to prevent setting panic PIN same as passcode.
     *
     * @param pin The PIN to check
     * @return true if it matches the regular passcode
     */
    suspend fun isPinSameAsPasscode(pin: CharArray): Boolean
}
