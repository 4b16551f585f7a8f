/*
 * Builds and parses URL-query-style payloads for encrypted text messages and file segments, and
 * hands all cryptography to EncryptionService. A message carries an AES body plus its randomly
 * chosen iteration count, which is itself AES-encrypted under the same secret with a fixed count,
 * so decryptMessage must read the count first. Each file segment gets a fresh secret that is
 * wrapped with the recipient's public key. That secret then protects both the chunk and an inner
 * parameter string holding the file name, segment code, mode and optional expiration data.
 * Decoding runs in reverse: unwrap the secret, decrypt the inner parameters to learn the mode,
 * then decode the chunk.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.TransferMode
import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.util.hexToByteArray
import com.cymevio.android.util.toHex
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.PrivateKey
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets

/**
 * Protocol implementation for encrypting/decrypting messages and file segments.
 * Wire format:
 *  - Each segment uses a fresh random secret wrapped with the recipient's public key
 *  - Transport is URL query params
 */
@Singleton
class FileTransferProtocol @Inject constructor(
    private val encryptionService: EncryptionService,
    private val contentUtility: ContentUtility
) {

    companion object {
        private const val TAG = "FileTransferProtocol"
        /**
         * Fixed iteration count used wherever the count is not itself sent: the message's
         * iteration-count field, segment chunks and segment inner parameters.
         */
        private const val ITERATION_COUNT_ENCRYPTION = 5
        private const val KEY_ITERATION_COUNT = "a6666"
        private const val KEY_MESSAGE_BODY = "a6"
        private const val KEY_CONTENT_SECRET = "c0"
        private const val KEY_CONTENT_PARAMS = "c1"
        private const val KEY_FILE_NAME = "a7"
        private const val KEY_SEGMENT_CODE = "a10"
        private const val KEY_TRANSFER_MODE = "a8888"
        private const val KEY_INLINE_BINARY = "a8"
    }

    /**
     * Shared source for per-message iteration counts; segment secrets come from
     * encryptionService.generateSecret instead.
     */
    private val secureRandom = SecureRandom()

    /**
     * Encrypt a text message using AES encryption
     */
    fun encryptMessage(text: String, secret: String): String {
        // nextInt(100) yields 0..99, so the count lands in 1..100, the same range decryptMessage
        // accepts.
        val iterationCount = secureRandom.nextInt(100) + 1 // 1-100 iterations
        val encryptedMessage = encryptionService.encryptAES(text, secret, iterationCount)
        // The count is encrypted with the fixed count so the receiver can recover it before it
        // knows the body's own count.
        val encryptedIterationCount = encryptionService.encryptAES(iterationCount.toString(), secret, ITERATION_COUNT_ENCRYPTION)

        // Values are looked up by key on the receiving side, so the order of the two fields does
        // not matter.
        return "$KEY_MESSAGE_BODY=$encryptedMessage&$KEY_ITERATION_COUNT=$encryptedIterationCount"
    }

    /**
     * Decrypt a text message
     */
    fun decryptMessage(wirePayload: String, secret: String): String {
        val params = parseParams(wirePayload)
        val encIterationCount = params[KEY_ITERATION_COUNT]
            ?: throw MessagingProtocolException("Missing iteration count ($KEY_ITERATION_COUNT)")
        val encMessage = params[KEY_MESSAGE_BODY]
            ?: throw MessagingProtocolException("Missing message body ($KEY_MESSAGE_BODY)")

        // The count must be recovered first because decrypting the body depends on it.
        val iterationCountStr = encryptionService.decryptAES(encIterationCount, secret, ITERATION_COUNT_ENCRYPTION)
        val iterationCount = iterationCountStr.toIntOrNull()
            ?: throw MessagingProtocolException("Invalid iteration count format")

        // Rejects counts that encryptMessage cannot produce, e.g. a decrypted "0" or "250" fails
        // here instead of reaching decryptAES.
        if (iterationCount !in 1..100) {
            throw MessagingProtocolException("Iteration count out of range: $iterationCount")
        }

        return encryptionService.decryptAES(encMessage, secret, iterationCount)
    }

    /**
     * Encrypt a file segment payload using AES, or hex-encode it in FAST mode.
     */
    fun encryptFileSegment(
        chunk: ByteArray,
        secret: String,
        mode: TransferMode = TransferMode.SECURE
    ): String {
        return when (mode) {
            TransferMode.SECURE -> encryptionService.encryptAESBytes(chunk, secret, ITERATION_COUNT_ENCRYPTION)
            // FAST mode applies no encryption: the secret is ignored, and a 3-byte chunk becomes a
            // 6-character hex string.
            TransferMode.FAST -> chunk.toHex()
        }
    }

    /**
     * Decrypt a file segment payload using AES, or hex-decode it in FAST mode.
     */
    fun decryptFileSegment(
        encryptedChunk: String,
        secret: String,
        mode: TransferMode = TransferMode.SECURE
    ): ByteArray {
        return when (mode) {
            TransferMode.SECURE -> encryptionService.decryptAESBytes(encryptedChunk, secret, ITERATION_COUNT_ENCRYPTION)
            // Must be called with the mode used when encoding; decodeFileSegmentFromParams takes
            // it from the decrypted inner parameters.
            TransferMode.FAST -> encryptedChunk.hexToByteArray()
        }
    }

    /**
     * Build the wire payload for one file segment. Returns null if the
     * secret cannot be encrypted with the recipient's public key.
     */
    fun encodeFileSegment(
        chunk: ByteArray,
        recipientPublicKey: String,
        fileName: String,
        segmentCode: Int,
        mode: TransferMode,
        baseParameters: String,
        expirationPayload: String? = null
    ): String? {
        // A new secret for each segment, so each segment's payload decrypts independently of the
        // others.
        val secret = encryptionService.generateSecret()
        val encryptedSecret = try {
            encryptionService.encryptWithPublicKey(
                secret.toByteArray(Charsets.UTF_8),
                recipientPublicKey
            )
        } catch (e: Exception) {
            // Any failure to wrap the secret abandons the whole segment, and nothing is partly
            // built.
            return null
        }

        val encryptedChunk = encryptFileSegment(chunk, secret, mode)

        // Each entry begins with '&', so the string starts with one; parseParams strips leading
        // '&' before splitting.
        val contentParams = buildString {
            append("&$KEY_FILE_NAME=${urlEncode(fileName)}")
            append("&$KEY_SEGMENT_CODE=$segmentCode")
            append("&$KEY_TRANSFER_MODE=${mode.wireValue}")
            if (!expirationPayload.isNullOrEmpty()) {
                // Appended as-is, not URL-encoded, so it must already be in key=value form; the
                // receiver passes the whole decrypted string to
                // contentUtility.parseExpirationPayload.
                append("&$expirationPayload")
            }
        }

        val encContentParams = encryptionService.encryptAES(
            contentParams,
            secret,
            ITERATION_COUNT_ENCRYPTION
        )

        // Avoids a leading '&' when there are no base parameters; with baseParameters "x=1" the
        // result starts with "x=1&" followed by the secret field.
        val separator = if (baseParameters.isEmpty()) "" else "&"
        return buildString {
            append(baseParameters)
            append("$separator$KEY_CONTENT_SECRET=${urlEncode(encryptedSecret)}")
            // Outer values are URL-encoded because encrypted or hex text sits inside a query
            // string; parseParams decodes them again.
            append("&$KEY_INLINE_BINARY=${urlEncode(encryptedChunk)}")
            append("&$KEY_CONTENT_PARAMS=${urlEncode(encContentParams)}")
        }
    }

    /**
     * Entry point for a raw payload string; callers that already hold parsed params can use
     * decodeFileSegmentFromParams directly.
     */
    fun decodeFileSegment(
        wirePayload: String,
        privateKey: PrivateKey
    ): DecodedFileSegment? {
        val params = parseParams(wirePayload)
        return decodeFileSegmentFromParams(params, privateKey)
    }

    /**
     * Decode a file segment from parsed params. Returns null if a field is
     * missing or any decryption step fails.
     */
    fun decodeFileSegmentFromParams(
        params: Map<String, String>,
        privateKey: PrivateKey
    ): DecodedFileSegment? {
        // All three outer fields are required; any base parameters in the same map are ignored
        // here.
        val encryptedSecret = params[KEY_CONTENT_SECRET] ?: return null
        val encryptedChunk = params[KEY_INLINE_BINARY] ?: return null
        val encryptedContentParams = params[KEY_CONTENT_PARAMS] ?: return null

        val secret = try {
            val secretBytes = encryptionService.decryptWithPrivateKey(encryptedSecret, privateKey)
            String(secretBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Only the exception class name is logged, and only in debug builds.
            if (BuildConfig.DEBUG) Log.w(TAG, "Segment RSA decrypt failed: ${e.javaClass.simpleName}")
            return null
        }

        val contentParamsStr = try {
            encryptionService.decryptAES(encryptedContentParams, secret, ITERATION_COUNT_ENCRYPTION)
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.w(TAG, "Segment inner params decrypt failed: ${e.javaClass.simpleName}")
            return null
        }

        // Parsing URL-decodes the file name, undoing the urlEncode applied in encodeFileSegment.
        val contentParams = parseParams(contentParamsStr)
        val fileName = contentParams[KEY_FILE_NAME] ?: return null
        val segmentCode = contentParams[KEY_SEGMENT_CODE]?.toIntOrNull() ?: return null
        val transferModeRaw = contentParams[KEY_TRANSFER_MODE]
        // A missing mode, or a null result from fromWireValue, falls back to SECURE, matching the
        // default of the segment encrypt and decrypt methods.
        val transferMode = transferModeRaw?.let { TransferMode.fromWireValue(it) } ?: TransferMode.SECURE

        val chunk = try {
            decryptFileSegment(encryptedChunk, secret, transferMode)
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) Log.w(TAG, "Segment chunk decrypt failed: ${e.javaClass.simpleName}")
            return null
        }

        // Receives the full decrypted inner string, since the expiration data was appended there
        // without a key of its own.
        val expirationPayload = contentUtility.parseExpirationPayload(contentParamsStr)

        // The unwrapped secret is returned to the caller along with the chunk.
        return DecodedFileSegment(
            chunkData = chunk,
            fileName = fileName,
            segmentCode = segmentCode,
            mode = transferMode,
            contentSecret = secret,
            expiration = expirationPayload
        )
    }

    /**
     * Parse a URL-encoded parameter string into a map of key-value pairs.
     * Values with malformed percent-encoding are kept raw.
     */
    private fun parseParams(encoded: String): Map<String, String> {
        // Empty input yields an empty map: the single empty piece has no '=' and is dropped.
        return encoded.trimStart('&')
            .split("&")
            .mapNotNull { pair ->
                val parts = pair.split("=", limit = 2)
                // Pieces without '=' are skipped; limit = 2 keeps any later '=' inside the value,
                // e.g. "k=a=b" maps k to "a=b".
                if (parts.size != 2) return@mapNotNull null
                val key = parts[0]
                val value = parts[1]
                // Malformed percent-encoding (e.g. %ZZ) keeps the raw value.
                val decoded = try {
                    urlDecode(value)
                } catch (e: IllegalArgumentException) {
                    value
                }
                // toMap keeps the last value when a key repeats.
                key to decoded
            }
            .toMap()
    }

    /**
     * Encode a string value for use in a URL query parameter.
     */
    private fun urlEncode(value: String): String {
        // Spaces become '+', which URLDecoder turns back into spaces in urlDecode.
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * Decode a URL-encoded query parameter value.
     * @throws IllegalArgumentException if the value contains malformed percent-encoding
     */
    private fun urlDecode(value: String): String {
        return URLDecoder.decode(value, Charsets.UTF_8.name())
    }
}
