package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ExpirationMode

/**
 * Maximum expiration duration in seconds (7 days).
 */
const val MAX_EXPIRATION_DURATION_SECONDS: Double = 604800.0

/**
 * Handles message content encryption, decryption, and expiration wire format.
 *
 * Centralizes 3-layer encryption (a6, a6666, a6668) for both outgoing and incoming
 * messages.
 *
 * ## Encryption layers
 * - a6: Message body encrypted at a random iteration count (1..100)
 * - a6666: Iteration count + optional inline expiration at 5 iterations
 * - a6668: Standalone expiration payload at 5 iterations (legacy support)
 *
 * ## Threading
 * All methods are synchronous and CPU-bound.
 * Callers should invoke from a background dispatcher.
 */
interface ContentUtility {

    /**
     * Encrypt message content with expiration metadata.
     *
     * @param plaintext Raw message text.
     * @param contentSecret Passphrase for encryption.
     * @param expirationMode Optional expiration mode (null = no expiration).
     * @param expirationDurationSeconds Duration in seconds (0 = no expiration).
     * @return Encrypted content triple (a6, a6666, a6668).
     */
    fun encryptMessageContent(
        plaintext: String,
        contentSecret: String,
        expirationMode: ExpirationMode? = null,
        expirationDurationSeconds: Double = 0.0
    ): ContentEncryptionResult

    /**
     * Decrypt incoming message content from the 3-layer encryption scheme.
     *
     * Resolves iteration count from a6666 (try 5, fallback 100), prefers
     * a6668 for standalone expiration payloads, and decrypts the body at the
     * resolved iteration count with a 100-iteration fallback.
     *
     * @param a6Encrypted Encrypted body content.
     * @param a6666Encrypted Encrypted metadata (iteration count + optional inline expiration).
     * @param a6668Encrypted Optional standalone expiration payload (legacy).
     * @param contentSecret Passphrase for decryption.
     * @return Decrypted content with resolved expiration.
     * @throws EncryptionException if body cannot be decrypted at any iteration count.
     */
    fun decryptMessageContent(
        a6Encrypted: String,
        a6666Encrypted: String?,
        a6668Encrypted: String?,
        contentSecret: String
    ): ContentDecryptionResult

    /**
     * Resolve the effective content key for a conversation.
     *
     * Validates the relay-provided contentKey and falls back to primaryKey
     * if validation fails.
     *
     * @param relayKey Content key from the relay (may be null or invalid).
     * @param primaryKey Primary key from local conversation data.
     * @return Validated content key.
     */
    fun resolveContentKey(relayKey: String?, primaryKey: String): String

    /**
     * Build legacy expiration payload string for encryption.
     *
     * Produces a `&`-delimited query string: `em=&ed=&st=`.
     * Returns empty string when mode is NEVER or duration is out of range.
     *
     * Duration is passed through as-is. Callers are responsible for converting
     * to seconds if needed.
     *
     * @param mode Expiration mode (TIMED, BURN_ON_READ, or NEVER).
     * @param durationSeconds Duration value as provided by caller.
     * @return Encoded expiration payload string, or empty if expiration is disabled.
     */
    fun buildExpirationPayload(mode: ExpirationMode?, durationSeconds: Double): String

    /**
     * Parse expiration payload from decrypted query string.
     *
     * Returns null if mode is NEVER, mode is missing, or values are out of range.
     * Duration must be finite, non-NaN, > 0, and <= [MAX_EXPIRATION_DURATION_SECONDS].
     * Start time must be finite and non-NaN.
     *
     * @param payload Decrypted query string (e.g., "em=1&ed=60000&st=1234567890.0").
     * @return Parsed expiration, or null if no valid expiration data.
     */
    fun parseExpirationPayload(payload: String): ExpirationPayload?
}
