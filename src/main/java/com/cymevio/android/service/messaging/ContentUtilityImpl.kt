/*
 * Encrypts and decrypts message content as three strings by handing all AES work to
 * EncryptionService at different iteration counts. Outgoing, the body is encrypted at a random
 * count from 1 to 100, and a metadata string holding that count plus any expiration query string
 * is encrypted at 5; the third field is left null. Incoming, the metadata is decrypted at 5 and
 * then at 100 to recover the count and any inline expiration, the body is decrypted at that count
 * with a 100 fallback, and a separate expiration payload overrides the inline one when it decrypts
 * and parses. Building and parsing expiration share the em, ed and st query format. The only
 * shared state is one SecureRandom.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.service.encryption.EncryptionException
import com.cymevio.android.service.encryption.EncryptionService
import java.net.URLDecoder
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets

/**
 * Default implementation of [ContentUtility].
 *
 * Wraps [EncryptionService] to provide 3-layer content encryption/decryption.
 */
@Singleton
class ContentUtilityImpl @Inject constructor(
    private val encryptionService: EncryptionService
) : ContentUtility {

    /**
     * One generator, reused by the singleton, picks the per-message iteration count.
     */
    private val secureRandom = SecureRandom()

    override fun encryptMessageContent(
        plaintext: String,
        contentSecret: String,
        expirationMode: ExpirationMode?,
        expirationDurationSeconds: Double
    ): ContentEncryptionResult {
        // Generate random iteration count for ciphertext
        val iterationCount = secureRandom.nextInt(100) + 1
        // The count is never sent in the clear; it travels only inside the encrypted metadata, so
        // a receiver must decrypt a6666 before it can decrypt the body.
        val ciphertext = encryptionService.encryptAES(plaintext, contentSecret, iterationCount)

        // Build metadata: ic={iterationCount}&em=&ed=&st=
        val metadataBuilder = StringBuilder()
        // Metadata always starts with the ic= prefix, which parseIterationCount checks first.
        metadataBuilder.append("ic=$iterationCount")

        val expPayload = buildExpirationPayload(expirationMode, expirationDurationSeconds)
        // An empty payload means no expiration. For example, TIMED for 60 seconds gives
        // "ic=42&em=<timed value>&ed=60.0&st=<seconds>".
        if (expPayload.isNotEmpty()) {
            metadataBuilder.append("&$expPayload")
        }

        // The fixed count of 5 lets a receiver decrypt the metadata without knowing the body's
        // count.
        val encryptedMetadata = encryptionService.encryptAES(
            metadataBuilder.toString(),
            contentSecret,
            5
        )

        // The separate expiration field (a6668) is not produced
        val encryptedExpiration = null

        return ContentEncryptionResult(
            a6 = ciphertext,
            a6666 = encryptedMetadata,
            a6668 = encryptedExpiration
        )
    }

    override fun decryptMessageContent(
        a6Encrypted: String,
        a6666Encrypted: String?,
        a6668Encrypted: String?,
        contentSecret: String
    ): ContentDecryptionResult {
        // Phase 1: Determine iteration count from metadata (a6666)
        val (iterationCount, inlineExpiration) = resolveIterationCount(a6666Encrypted, contentSecret)

        // Phase 2: Decrypt body content with fallback
        val content = decryptBodyWithLegacyFallback(a6Encrypted, contentSecret, iterationCount)

        // Phase 3: Parse expiration
        val expiration = if (a6668Encrypted != null) {
            try {
                // The standalone payload is tried only at 5 iterations, with no 100 fallback.
                val dedicatedPayload = encryptionService.decryptAES(
                    a6668Encrypted, contentSecret,
                    5
                )
                // The standalone payload wins only when it parses; otherwise the inline expiration
                // from the metadata is kept.
                parseExpirationPayload(dedicatedPayload) ?: inlineExpiration
            } catch (e: EncryptionException) {
                Log.w(TAG, "Failed to decrypt expiration payload (a6668): ${e.message}")
                inlineExpiration
            }
        } else {
            inlineExpiration
        }

        return ContentDecryptionResult(
            plaintext = content,
            iterationCount = iterationCount,
            expiration = expiration
        )
    }

    /**
     * Decrypt body at the resolved iteration count, falling back to legacy (100) if needed.
     *
     * If both attempts fail, the error propagates to the caller.
     */
    private fun decryptBodyWithLegacyFallback(
        a6Encrypted: String,
        contentSecret: String,
        resolvedIterationCount: Int
    ): String {
        return try {
            encryptionService.decryptAES(
                a6Encrypted, contentSecret,
                resolvedIterationCount
            )
        } catch (e: EncryptionException) {
            // When the resolved count is already 100, the fallback would repeat the same attempt,
            // so the first exception is rethrown.
            if (resolvedIterationCount == 100) {
                throw e
            }
            // Legacy fallback: try 100 iterations; a failure here propagates.
            encryptionService.decryptAES(
                a6Encrypted, contentSecret,
                100
            )
        }
    }

    /**
     * Resolve iteration count from metadata (a6666).
     *
     * Try 5 iterations first, fall back to 100 on failure.
     */
    private fun resolveIterationCount(
        a6666Encrypted: String?,
        contentSecret: String
    ): Pair<Int, ExpirationPayload?> {
        // Missing metadata is treated as a body encrypted at 100 iterations with no expiration.
        if (a6666Encrypted == null) {
            return 100 to null
        }

        // Try fast iterations first
        try {
            val metadata = encryptionService.decryptAES(
                a6666Encrypted, contentSecret,
                5
            )
            val parsedIterationCount = parseIterationCount(metadata)
            // Unparseable text, or a count outside 1..100, falls through to the 100-iteration
            // attempt even though decryption at 5 succeeded.
            if (parsedIterationCount != null && parsedIterationCount in 1..100) {
                val expiration = parseExpirationPayload(metadata)
                return parsedIterationCount to expiration
            }
        } catch (_: EncryptionException) {
            // Fast iterations failed, try standard
        }

        // Fallback: try at 100 iterations
        try {
            // On this path the count written inside the metadata is ignored, and the result is
            // always 100.
            val metadata = encryptionService.decryptAES(
                a6666Encrypted, contentSecret,
                100
            )
            val expiration = parseExpirationPayload(metadata)
            return 100 to expiration
        } catch (e: EncryptionException) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Failed to decrypt a6666 at both 5 and 100 iterations: ${e.message}")
            // Even when both attempts fail, the body is still decrypted, at 100 iterations.
            return 100 to null
        }
    }

    /**
     * Parse iteration count from metadata string.
     *
     * Expected format: "ic={count}&em=&ed=" or plain string fallback.
     */
    private fun parseIterationCount(decrypted: String): Int? {
        // Example: "ic=42&em=1" becomes "42&em=1", then "42", which gives 42. "ic=abc" gives null.
        // A bare "37" is read as 37 by the final line.
        if (decrypted.startsWith("ic=")) {
            val afterPrefix = decrypted.substringAfter("ic=")
            val countStr = afterPrefix.substringBefore("&")
            return countStr.toIntOrNull()
        }
        return decrypted.toIntOrNull()
    }

    override fun resolveContentKey(relayKey: String?, primaryKey: String): String {
        // Only keys of exactly 588 characters are checked; any other length returns primaryKey
        // without an import attempt.
        if (relayKey.isNullOrEmpty() || relayKey.length != 588) {
            return primaryKey
        }
        return try {
            // The imported key is discarded; the import serves only as a check that fails by
            // exception.
            encryptionService.importPublicKey(relayKey)
            relayKey
        } catch (e: EncryptionException) {
            // Log at DEBUG level when validation actually fails (not common case).
            if (BuildConfig.DEBUG) Log.d(TAG, "Relay key failed RSA import, falling back to primary: ${e.message}")
            primaryKey
        }
    }

    override fun buildExpirationPayload(mode: ExpirationMode?, durationSeconds: Double): String {
        if (mode == null || mode == ExpirationMode.NEVER) return ""
        // Example: a duration of 0 or of 604801 seconds yields "", and so does any null or NEVER
        // mode.
        if (durationSeconds <= 0 || durationSeconds > MAX_EXPIRATION_DURATION_SECONDS) return ""

        // Any mode other than BURN_ON_READ is written with the TIMED value.
        val modeValue = when (mode) {
            ExpirationMode.BURN_ON_READ -> ExpirationMode.BURN_ON_READ.value
            else -> ExpirationMode.TIMED.value
        }
        val durationMs = durationSeconds
        val startTime = System.currentTimeMillis() / 1000.0

        val sb = StringBuilder()
        sb.append("em=$modeValue")
        // The duration is written in seconds exactly as passed in, with no unit conversion.
        sb.append("&ed=$durationMs")
        sb.append("&st=$startTime")
        return sb.toString()
    }

    override fun parseExpirationPayload(payload: String): ExpirationPayload? {
        val params = parseQueryString(payload)
        val modeStr = params["em"] ?: run {
            if (BuildConfig.DEBUG) Log.d(TAG, "parseExpPayload: missing/invalid em")
            return null
        }
        val modeValue = modeStr.toIntOrNull() ?: run {
            if (BuildConfig.DEBUG) Log.d(TAG, "parseExpPayload: missing/invalid em")
            return null
        }
        val mode = ExpirationMode.fromValue(modeValue)
        // NEVER means no expiration, so the caller gets null.
        if (mode == ExpirationMode.NEVER) return null

        val durationMs = params["ed"]?.toDoubleOrNull() ?: run {
            if (BuildConfig.DEBUG) Log.d(TAG, "parseExpPayload: invalid ed=null")
            return null
        }
        // These bounds match those in buildExpirationPayload, so any payload it builds passes
        // here.
        if (durationMs.isInfinite() || durationMs.isNaN() || durationMs <= 0 || durationMs > MAX_EXPIRATION_DURATION_SECONDS) {
            if (BuildConfig.DEBUG) Log.d(TAG, "parseExpPayload: invalid ed=$durationMs")
            return null
        }

        val startTime = params["st"]?.toDoubleOrNull()
        // The start time is checked only for being a finite number; any range is accepted.
        if (startTime == null || startTime.isInfinite() || startTime.isNaN()) {
            if (BuildConfig.DEBUG) Log.d(TAG, "parseExpPayload: invalid st=$startTime")
            return null
        }

        return ExpirationPayload(
            mode = mode,
            durationSeconds = durationMs,
            sentAtEpoch = startTime
        )
    }

    /**
     * Parse a `&`-delimited query string into key-value pairs.
     * Leading `&` characters are stripped.
     */
    private fun parseQueryString(encoded: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // Leading separators are removed so the first pair is not empty.
        val cleaned = encoded.trimStart('&')
        for (pair in cleaned.split("&")) {
            // With a limit of 2, any '=' inside a value is kept. Pairs without '=' are dropped,
            // and for a repeated key the last value wins.
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) {
                val key = parts[0]
                val value = try {
                    // URL decoding turns '+' into a space. A malformed percent escape throws
                    // IllegalArgumentException, and the raw text is kept instead.
                    URLDecoder.decode(parts[1], Charsets.UTF_8.name())
                } catch (_: IllegalArgumentException) {
                    parts[1]
                }
                result[key] = value
            }
        }
        return result
    }

    companion object {
        private const val TAG = "ContentUtility"
        private const val KEY_EXP_MODE = "em"
        private const val KEY_EXP_DURATION = "ed"
        private const val KEY_EXP_SENT_AT = "st"
    }
}
