package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.service.encryption.EncryptionException
import com.cymevio.android.service.encryption.EncryptionService
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.PrivateKey
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of the encrypted messaging protocol.
 *
 * This implementation encodes and decodes URL-encoded parameter strings.
 *
 * **Protocol Structure:**
 * ```
 * b0=<Outer Secret encrypted with RSA public key>
 * b1=<Inner Params encrypted with AES using Outer Secret>
 * c0=<Content Secret encrypted with RSA public key>
 * a6=<Message Ciphertext encrypted with AES using Content Secret>
 * a6666=<Encrypted Metadata with embedded iteration count>
 * ```
 *
 * **Inner Params Structure:**
 * ```
 * a1=<Sender's instanceHash>
 * a2=<Sender's birth date>
 * a000=<Millisecond timestamp>
 * a001=<SHA256(seconds_timestamp)>
 * ```
 */
@Singleton
class MessagingProtocolImpl @Inject constructor(
    private val encryptionService: EncryptionService,
    private val contentUtility: ContentUtility
) : MessagingProtocol {

    /**
     * These keys are the wire format; renaming any of them breaks interoperability with peers
     * using the current names.
     */
    companion object {
        private const val KEY_OUTER_SECRET = "b0"
        private const val KEY_INNER_PARAMS = "b1"
        private const val KEY_CONTENT_SECRET = "c0"
        private const val KEY_CONTENT_PARAMS = "c1"
        private const val KEY_MESSAGE_BODY = "a6"
        private const val KEY_ITERATION_COUNT = "a6666"
        private const val KEY_EXPIRATION_ENCRYPTED = "a6668"

        // Inner params keys
        private const val KEY_SENDER_HASH = "a1"
        private const val KEY_BIRTH_DATE = "a2"
        private const val KEY_TIMESTAMP = "a000"
        private const val KEY_TIME_CODE = "a001"

        // Message type keys
        private const val KEY_MESSAGE_TYPE = "a99"
        private const val KEY_CONFIRMED_TIMESTAMP = "a53"
        private const val KEY_READ_UP_TO_TIMESTAMP = "a52"
        /**
         * The a99 type codes are compared as strings by receivers, so they must stay exactly "3"
         * and "2".
         */
        private const val DELIVERY_CONFIRMATION_TYPE = "3"
        private const val READ_RECEIPT_TYPE = "2"
        /**
         * 5 * 60 * 1000 = 300000 ms, applied in both directions around the current time.
         */
        private const val MAX_CONNECTION_PARAMS_AGE_MS = 5 * 60 * 1000L  // 5 minutes
        private const val DIAG_TAG = "DIAG_Protocol"
        /**
         * 512 * 1024 = 524288 bytes.
         */
        private const val MAX_DATA_CHANNEL_MESSAGE_BYTES = 512 * 1024  // 512 KB
        private const val KEY_RELAY_KEY = "a0000"
        private const val KEY_FORWARDING_KEY = "a0001"
    }

    /**
     * Encodes a text message for transmission.
     *
     * @param recipientRelayKey Recipient's relay certificate public key (c0 layer).
     *   Resolved together with recipientPublicKey by [ContentUtility.resolveContentKey].
     */
    override fun encodeMessage(
        plaintext: String,
        recipientPublicKey: String,
        senderInstanceHash: String,
        senderBirthDate: Long,
        recipientRelayKey: String?,
        timestampMs: Long?,
        expirationMode: ExpirationMode?,
        expirationDurationSeconds: Double
    ): String {
        try {
            // 1. Generate Outer Secret and encrypt for recipient
            val outerSecret = encryptionService.generateSecret()
            // The secret travels as its UTF-8 bytes. decryptWithKeyFallback turns the decrypted
            // bytes back into a String with UTF-8 before it is used as the AES key.
            val encryptedOuterSecret = encryptionService.encryptWithPublicKey(
                outerSecret.toByteArray(Charsets.UTF_8),
                recipientPublicKey
            )

            // 2. Build and encrypt Inner Params with Outer Secret
            val timestamp = timestampMs ?: System.currentTimeMillis()
            // The time code hashes whole seconds, not milliseconds. For example, timestamp
            // 12345678 ms hashes the string "12345". The decoders recompute it the same way from
            // a000, so a000 and a001 must always be built from the same value.
            val timeCode = encryptionService.sha256((timestamp / 1000).toString())

            // This layout is repeated in all three encoders. The decoders require all four keys
            // and parse a000 as a Long, so every copy must stay in sync.
            val innerParamsString = buildString {
                append("$KEY_SENDER_HASH=${urlEncode(senderInstanceHash)}")
                append("&$KEY_BIRTH_DATE=${senderBirthDate}")
                append("&$KEY_TIMESTAMP=${timestamp}")
                append("&$KEY_TIME_CODE=${urlEncode(timeCode)}")
            }

            val encryptedInnerParams = encryptionService.encryptAES(
                innerParamsString,
                outerSecret
            )

            // 3. Generate Content Secret and encrypt it with the resolved content-layer key
            val contentSecret = encryptionService.generateSecret()
            // The c0 layer may use a different key from b0. resolveContentKey picks between the
            // relay key and the peer key, and a null relay key is passed through to it.
            val contentRecipientKey = contentUtility.resolveContentKey(recipientRelayKey, recipientPublicKey)
            val encryptedContentSecret = encryptionService.encryptWithPublicKey(
                contentSecret.toByteArray(Charsets.UTF_8),
                contentRecipientKey
            )

            // 4. Build message content fields (conditional on expiration info)
            val contentFields = contentUtility.encryptMessageContent(
                plaintext, contentSecret, expirationMode, expirationDurationSeconds
            )

            // 5. Build final encoded message
            val encodedMessage = buildString {
                append("$KEY_OUTER_SECRET=${urlEncode(encryptedOuterSecret)}")
                append("&$KEY_INNER_PARAMS=${urlEncode(encryptedInnerParams)}")
                append("&$KEY_CONTENT_SECRET=${urlEncode(encryptedContentSecret)}")
                append("&$KEY_MESSAGE_BODY=${urlEncode(contentFields.a6)}")
                append("&$KEY_ITERATION_COUNT=${urlEncode(contentFields.a6666)}")
                // a6668 is written only when expiration data exists. The decoder passes null for a
                // missing a6668.
                if (contentFields.a6668 != null) {
                    append("&$KEY_EXPIRATION_ENCRYPTED=${urlEncode(contentFields.a6668)}")
                }
            }

            return encodedMessage

        } catch (e: EncryptionException) {
            // The EncryptionException text is appended to the message. Any other failure, such as
            // from the content utility, gets a generic message.
            throw MessagingProtocolException("Failed to encode message: ${e.message}", e)
        } catch (e: Exception) {
            throw MessagingProtocolException("Unexpected error encoding message", e)
        }
    }

    /**
     * Encodes a control payload (delivery confirmation, read receipt, etc.) for transmission.
     *
     * 1. Generate outer secret → encrypt with public key = b0
     * 2. ts = current time in ms, h = SHA256((ts/1000).toString())
     * 3. Build a1=senderHash&a2=birthDate&a000=ts&a001=h → encrypt with outer secret = b1
     * 4. Generate content secret → encrypt with the resolved content-layer key = c0
     * 5. Encrypt contentParams with content secret = c1
     * 6. Return: b0=...&b1=...&c0=...&c1=...
     *
     * @param recipientPublicKey The public key for the b0/b1 layer (peer's public key)
     * @param recipientRelayKey Recipient's relay certificate public key (c0 layer)
     * @param contentParams The content to encrypt with the content secret (e.g., "a99=3&a53=timestamp")
     * @param senderInstanceHash Our instance hash (for authentication)
     * @param senderBirthDate Our instance's birth date (for authentication)
     */
    override fun encodeControlPayload(
        recipientPublicKey: String,
        recipientRelayKey: String?,
        contentParams: String,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String {
        try {
            // 1. Generate Outer Secret and encrypt for recipient
            val outerSecret = encryptionService.generateSecret()
            val encryptedOuterSecret = encryptionService.encryptWithPublicKey(
                outerSecret.toByteArray(Charsets.UTF_8),
                recipientPublicKey
            )

            // 2. Build and encrypt Inner Params (authentication) with Outer Secret
            val timestamp = System.currentTimeMillis()
            val timeCode = encryptionService.sha256((timestamp / 1000).toString())

            val innerParamsString = buildString {
                append("$KEY_SENDER_HASH=${urlEncode(senderInstanceHash)}")
                append("&$KEY_BIRTH_DATE=${senderBirthDate}")
                append("&$KEY_TIMESTAMP=${timestamp}")
                append("&$KEY_TIME_CODE=${urlEncode(timeCode)}")
            }

            val encryptedInnerParams = encryptionService.encryptAES(
                innerParamsString,
                outerSecret
            )

            // 3. Generate Content Secret and encrypt it with the resolved content-layer key
            val contentRecipientKey = contentUtility.resolveContentKey(recipientRelayKey, recipientPublicKey)
            val contentSecret = encryptionService.generateSecret()
            val encryptedContentSecret = encryptionService.encryptWithPublicKey(
                contentSecret.toByteArray(Charsets.UTF_8),
                contentRecipientKey
            )

            // 4. Encrypt content params with content secret
            val encryptedContentParams = encryptionService.encryptAES(
                contentParams,
                contentSecret
            )

            // 5. Build final payload: b0=...&b1=...&c0=...&c1=...
            return buildString {
                append("$KEY_OUTER_SECRET=${urlEncode(encryptedOuterSecret)}")
                append("&$KEY_INNER_PARAMS=${urlEncode(encryptedInnerParams)}")
                append("&$KEY_CONTENT_SECRET=${urlEncode(encryptedContentSecret)}")
                append("&$KEY_CONTENT_PARAMS=${urlEncode(encryptedContentParams)}")
            }

        } catch (e: EncryptionException) {
            throw MessagingProtocolException("Failed to encode control payload: ${e.message}", e)
        } catch (e: Exception) {
            throw MessagingProtocolException("Unexpected error encoding control payload", e)
        }
    }

    /**
     * Encodes a delivery confirmation for transmission.
     *
     * The content "a99=3&a53={confirmedTimestamp}" is sent as an encrypted control payload.
     *
     * @param recipientRelayKey Recipient's relay certificate public key (c0 layer for control message)
     */
    override fun encodeDeliveryConfirmation(
        confirmedTimestampMs: Long,
        recipientPublicKey: String,
        recipientRelayKey: String?,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String {
        // Build delivery confirmation content: a99=3&a53={timestamp}
        val contentParams = "$KEY_MESSAGE_TYPE=$DELIVERY_CONFIRMATION_TYPE&$KEY_CONFIRMED_TIMESTAMP=$confirmedTimestampMs"

        // Encode using control payload encoder
        return encodeControlPayload(recipientPublicKey, recipientRelayKey, contentParams, senderInstanceHash, senderBirthDate)
    }

    /**
     * Encodes a read receipt for transmission.
     *
     * The content "a99=2&a52={timestamp}" is sent as an encrypted control payload.
     *
     * @param recipientRelayKey Recipient's relay certificate public key (c0 layer for control message)
     */
    override fun encodeReadReceipt(
        readUpToTimestampMs: Long,
        recipientPublicKey: String,
        recipientRelayKey: String?,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String {
        // Build read receipt content: a99=2&a52={timestamp}
        val contentParams = "$KEY_MESSAGE_TYPE=$READ_RECEIPT_TYPE&$KEY_READ_UP_TO_TIMESTAMP=$readUpToTimestampMs"

        // Encode using control payload encoder
        return encodeControlPayload(recipientPublicKey, recipientRelayKey, contentParams, senderInstanceHash, senderBirthDate)
    }

    /**
     * Encodes the base parameters (b0 + b1).
     *
     * The returned string contains only b0 and b1 (outer secret and inner params).
     */
    override fun encodeBaseParameters(
        recipientPublicKey: String,
        senderInstanceHash: String,
        senderBirthDate: Long,
        timestampMs: Long?
    ): String {
        try {
            // 1. Generate Outer Secret and encrypt for recipient
            val outerSecret = encryptionService.generateSecret()

            val encryptedOuterSecret = encryptionService.encryptWithPublicKey(
                outerSecret.toByteArray(Charsets.UTF_8),
                recipientPublicKey
            )

            // 2. Build and encrypt Inner Params with Outer Secret
            // Use provided timestamp or current time
            val timestamp = timestampMs ?: System.currentTimeMillis()
            val timeCode = encryptionService.sha256((timestamp / 1000).toString())

            val innerParamsString = buildString {
                append("$KEY_SENDER_HASH=${urlEncode(senderInstanceHash)}")
                append("&$KEY_BIRTH_DATE=${senderBirthDate}")
                append("&$KEY_TIMESTAMP=${timestamp}")
                append("&$KEY_TIME_CODE=${urlEncode(timeCode)}")
            }

            val encryptedInnerParams = encryptionService.encryptAES(
                innerParamsString,
                outerSecret
            )

            // 3. Build final base parameters
            val baseParams = buildString {
                append("$KEY_OUTER_SECRET=${urlEncode(encryptedOuterSecret)}")
                append("&$KEY_INNER_PARAMS=${urlEncode(encryptedInnerParams)}")
            }

            return baseParams

        } catch (e: EncryptionException) {
            throw MessagingProtocolException("Failed to encode base parameters: ${e.message}", e)
        } catch (e: Exception) {
            throw MessagingProtocolException("Unexpected error encoding base parameters", e)
        }
    }

    /**
     * Parses an encoded payload string into a URL-encoded parameter map.
     */
    override fun parsePayload(encodedPayload: String): Map<String, String> {
        return parseUrlEncodedParams(encodedPayload)
    }

    /**
     * Decodes base parameters (b0 + b1) from pre-parsed parameter map.
     * Skips the URL-parsing step — caller already has the data as a Map.
     */
    override fun decodeBaseParameters(
        params: Map<String, String>,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedBaseParameters {
        return decodeBaseParametersFromParams(params, privateKeys)
    }

    /**
     * Decodes base parameters (b0 + b1) from an encoded payload string.
     * Convenience overload that parses URL params then delegates to the Map-based step.
     */
    override fun decodeBaseParameters(encodedPayload: String, privateKeys: List<DecryptionKeyCandidate>): DecodedBaseParameters {
        // Parses once, then shares the validation path with the Map overload.
        val params = parseUrlEncodedParams(encodedPayload)
        return decodeBaseParametersFromParams(params, privateKeys)
    }

    /**
     * Shared implementation: decrypts b0/b1 from a parsed param map and
     * extracts the cleartext authentication fields (sender identity, timestamp, time code).
     *
     * Called by both [decodeBaseParameters] overloads to avoid duplication.
     * Does NOT call [parseUrlEncodedParams] on the outer payload — the caller does that.
     */
    private fun decodeBaseParametersFromParams(params: Map<String, String>, privateKeys: List<DecryptionKeyCandidate>): DecodedBaseParameters {
        try {
            val encodedOuterSecret = params[KEY_OUTER_SECRET]
                ?: throw MessagingProtocolException("Missing outer secret (b0)")
            val encodedInnerParams = params[KEY_INNER_PARAMS]
                ?: throw MessagingProtocolException("Missing inner params (b1)")

            // 1. Decrypt Outer Secret (with key fallback)
            val outerSecretResult = decryptWithKeyFallback(encodedOuterSecret, privateKeys)
            // The successful key and its tag are both returned so callers can tell which candidate
            // matched.
            val outerSecret = outerSecretResult.plaintext

            // 2. Decrypt Inner Params with Outer Secret
            val innerParamsString = encryptionService.decryptAES(encodedInnerParams, outerSecret)
            val innerParams = parseUrlEncodedParams(innerParamsString)

            // 3. Extract sender authentication parameters
            val senderInstanceHash = innerParams[KEY_SENDER_HASH]
                ?: throw MessagingProtocolException("Missing sender hash (a1)")
            val birthDateStr = innerParams[KEY_BIRTH_DATE]
                ?: throw MessagingProtocolException("Missing birth date (a2)")
            val timestampStr = innerParams[KEY_TIMESTAMP]
                ?: throw MessagingProtocolException("Missing timestamp (a000)")
            val timeCode = innerParams[KEY_TIME_CODE]
                ?: throw MessagingProtocolException("Missing time code (a001)")

            // 4. Validate timeCode against the timestamp
            val timestamp = timestampStr.toLongOrNull()
                ?: throw MessagingProtocolException("Invalid timestamp format (a000)")
            // A matching a001 only shows that a000 and a001 agree to the second. It places no
            // bound on how old the timestamp is.
            val expectedTimeCode = encryptionService.sha256((timestamp / 1000).toString())
            if (timeCode != expectedTimeCode) {
                throw MessagingProtocolException("File segment rejected: timeCode mismatch")
            }

            return DecodedBaseParameters(
                senderInstanceHash = senderInstanceHash,
                senderBirthDate = birthDateStr.toLongOrNull() ?: 0L,
                timestamp = timestamp,
                timeCode = timeCode,
                decryptedWithKeyTag = outerSecretResult.keyTag,
                privateKeyUsed = outerSecretResult.key
            )

        } catch (e: MessagingProtocolException) {
            // Rethrown as is, so specific protocol errors keep their text instead of being wrapped
            // by the generic handler below.
            throw e
        } catch (e: Exception) {
            throw MessagingProtocolException("Failed to decode base parameters: ${e.message}", e)
        }
    }

    /**
     * Decodes an encoded message.
     *
     * - privateKeys: tried in order for decryption
     */
    override fun decodeMessage(encodedMessage: String, privateKeys: List<DecryptionKeyCandidate>): DecodedMessage {
        try {
            val params = parseUrlEncodedParams(encodedMessage)

            val encodedOuterSecret = params[KEY_OUTER_SECRET]
                ?: throw MessagingProtocolException("Missing outer secret (b0)")
            val encodedInnerParams = params[KEY_INNER_PARAMS]
                ?: throw MessagingProtocolException("Missing inner params (b1)")
            val encodedContentSecret = params[KEY_CONTENT_SECRET]
                ?: throw MessagingProtocolException("Missing content secret (c0)")
            // a6 and a6666 are optional here because control messages carry c1 instead. Their
            // absence is resolved at the branch below.
            val encodedMessageBody = params[KEY_MESSAGE_BODY]
            val encodedIterationCount = params[KEY_ITERATION_COUNT]

            // 1. Decrypt Outer Secret (with key fallback)
            val outerSecretResult = decryptWithKeyFallback(encodedOuterSecret, privateKeys)
            val outerSecret = outerSecretResult.plaintext

            // 2. Decrypt Inner Params
            val innerParamsString = encryptionService.decryptAES(
                encodedInnerParams,
                outerSecret
            )
            val innerParams = parseUrlEncodedParams(innerParamsString)

            // 3. Extract sender parameters
            val senderInstanceHash = innerParams[KEY_SENDER_HASH]
                ?: throw MessagingProtocolException("Missing sender hash (a1)")
            val senderBirthDateStr = innerParams[KEY_BIRTH_DATE]
                ?: throw MessagingProtocolException("Missing birth date (a2)")
            val timestamp = innerParams[KEY_TIMESTAMP]
                ?: throw MessagingProtocolException("Missing timestamp (a000)")
            val timeCode = innerParams[KEY_TIME_CODE]
                ?: throw MessagingProtocolException("Missing time code (a001)")

            // 4. Validate timeCode against the timestamp
            val timestampMs = timestamp.toLongOrNull()
                ?: throw MessagingProtocolException("Invalid timestamp format (a000)")
            val expectedTimeCode = encryptionService.sha256((timestampMs / 1000).toString())
            if (timeCode != expectedTimeCode) {
                throw MessagingProtocolException("Message rejected: timeCode mismatch")
            }

            // 5. Decrypt Content Secret (with key fallback)
            val contentSecretResult = decryptWithKeyFallback(encodedContentSecret, privateKeys)
            val contentSecret = contentSecretResult.plaintext

            // 6. Check for control message format (c1 present) vs regular message (a6 present)
            val messageContent: String
            val contentParams: Map<String, String>?
            val expiration: ExpirationPayload?

            val encodedContentParams = params[KEY_CONTENT_PARAMS]
            // c1 is checked before a6, so a payload carrying both is treated as a control message
            // and its a6 is ignored.
            if (encodedContentParams != null) {
                // Control message format: c1=AES(a99=3&a53=...)
                val contentParamsString = encryptionService.decryptAES(encodedContentParams, contentSecret)
                contentParams = parseUrlEncodedParams(contentParamsString)
                messageContent = ""
                expiration = null
            } else if (encodedMessageBody != null) {
                // Regular message format: a6=AES(message) [+ a6666 iteration] [+ a6668 expiration]
                val payload = contentUtility.decryptMessageContent(
                    a6Encrypted = encodedMessageBody,
                    a6666Encrypted = encodedIterationCount,
                    a6668Encrypted = params[KEY_EXPIRATION_ENCRYPTED],
                    contentSecret = contentSecret
                )
                messageContent = payload.plaintext
                contentParams = null
                expiration = payload.expiration
            } else {
                throw MessagingProtocolException("Missing message body (a6) and content params (c1)")
            }

            return DecodedMessage(
                content = messageContent,
                senderInstanceHash = senderInstanceHash,
                senderBirthDate = senderBirthDateStr.toLongOrNull()
                    ?: throw MessagingProtocolException("Invalid birth date format (a2)"),
                timestamp = timestampMs,
                timeCode = timeCode,
                contentParameters = contentParams,
                expiration = expiration,
                decryptedWithKeyTag = outerSecretResult.keyTag
            )

        } catch (e: MessagingProtocolException) {
            // Protocol errors pass through unchanged. Encryption errors keep their message;
            // anything else gets a generic message with the cause attached.
            throw e
        } catch (e: EncryptionException) {
            throw MessagingProtocolException("Failed to decode message: ${e.message}", e)
        } catch (e: Exception) {
            throw MessagingProtocolException("Unexpected error decoding message", e)
        }
    }

    /**
     * Parses a DataChannel message (JSON envelope or raw payload) into a typed result.
     *
     * Drops messages larger than 512 KB.
     */
    override fun parseDataChannelMessage(data: ByteArray, isBinary: Boolean): DataChannelParsedMessage? {
        // The limit is checked on the raw byte count before any UTF-8 decoding, so oversized input
        // is never turned into a String. A message of exactly 524288 bytes is still accepted.
        if (data.size > MAX_DATA_CHANNEL_MESSAGE_BYTES) {
            Log.w("MessagingProtocol", "DataChannel message too large: ${data.size} bytes — dropping")
            return null
        }

        // Malformed UTF-8 sequences are replaced rather than rejected, so binary data reaches the
        // JSON check as text.
        val raw = String(data, Charsets.UTF_8)

        // JSON envelopes start with '{'. Anything else, and an envelope without
        // "contents", is handled as a raw URL-encoded payload below.
        if (raw.trimStart().startsWith("{")) {
            try {
                val json = JSONObject(raw)
                val contents = json.optJSONObject("contents")
                // An envelope without a "contents" object is not dropped. It falls out of the try
                // block and the whole raw text is classified as a URL-encoded payload.
                if (contents != null) {
                    // Missing fields default to "", which routes an envelope without a type to the
                    // else branch.
                    val type = contents.optString("type", "")
                    val messageData = contents.optString("messageData", "")
                    val sender = contents.optString("from", "")

                    when (type) {
                        "typingIndicator" -> {
                            // Typing indicators are ignored
                            return null
                        }

                        "textMessage" -> {
                            if (messageData.isNotEmpty()) {
                                // The inner messageData is classified rather than assumed to be
                                // text. A textMessage carrying only b0/b1 therefore comes back as
                                // RelayKeyExchange.
                                return classifyRawPayload(messageData)
                            }
                            return null
                        }

                        "connectionParameters" -> {
                            // Relay certificate key exchange
                            if (messageData.isNotEmpty()) {
                                return DataChannelParsedMessage.RelayKeyExchange(messageData)
                            }
                            return null
                        }

                        "fileSegment" -> {
                            // Unlike the other types, a fileSegment is returned even when
                            // messageData or "from" is empty.
                            return DataChannelParsedMessage.FileSegment(
                                data = messageData,
                                from = sender
                            )
                        }

                        "resumeAvailable" -> {
                            return try {
                                val resumeJson = JSONObject(messageData)
                                val fileId = resumeJson.getString("fileId")
                                // fileId is capped at 512 characters and must not contain NUL.
                                // Failing either check, or a missing fileId (getString throws),
                                // yields Unknown with the whole raw envelope rather than null.
                                if (fileId.length > 512 || fileId.contains('\u0000')) {
                                    DataChannelParsedMessage.Unknown(type, raw)
                                } else {
                                    DataChannelParsedMessage.ResumeAvailable(
                                        fileId = fileId,
                                        lastSegmentReceived = resumeJson.optInt("lastSegmentReceived", -1),
                                        fileName = resumeJson.optString("fileName", ""),
                                        from = sender
                                    )
                                }
                            } catch (e: JSONException) {
                                DataChannelParsedMessage.Unknown(type, raw)
                            }
                        }

                        "resumeAccepted" -> {
                            return try {
                                val resumeJson = JSONObject(messageData)
                                val fileId = resumeJson.getString("fileId")
                                if (fileId.length > 512 || fileId.contains('\u0000')) {
                                    DataChannelParsedMessage.Unknown(type, raw)
                                } else {
                                    DataChannelParsedMessage.ResumeAccepted(
                                        fileId = fileId,
                                        resumeFromSegment = resumeJson.optInt("resumeFromSegment", -1),
                                        from = sender
                                    )
                                }
                            } catch (e: JSONException) {
                                DataChannelParsedMessage.Unknown(type, raw)
                            }
                        }

                        "resumeRejected" -> {
                            return try {
                                val resumeJson = JSONObject(messageData)
                                val fileId = resumeJson.getString("fileId")
                                if (fileId.length > 512 || fileId.contains('\u0000')) {
                                    DataChannelParsedMessage.Unknown(type, raw)
                                } else {
                                    DataChannelParsedMessage.ResumeRejected(
                                        fileId = fileId,
                                        reason = resumeJson.optString("reason", "Unknown"),
                                        from = sender
                                    )
                                }
                            } catch (e: JSONException) {
                                DataChannelParsedMessage.Unknown(type, raw)
                            }
                        }

                        else -> {
                            // Unrecognized JSON type — caller decides what to do
                            return if (type.isNotEmpty()) {
                                // A non-empty unknown type is surfaced as Unknown. An empty type
                                // with data is classified as a raw payload. An envelope with
                                // neither is dropped.
                                DataChannelParsedMessage.Unknown(type, raw)
                            } else if (messageData.isNotEmpty()) {
                                classifyRawPayload(messageData)
                            } else {
                                null
                            }
                        }
                    }
                }

            } catch (e: JSONException) {
                // Not JSON — try raw payload
                if (BuildConfig.DEBUG) Log.d("MessagingProtocol", "JSON parse failed, trying raw: ${e.message}")
            } catch (e: Exception) {
                // Non-JSON failures inside envelope handling drop the message outright.
                Log.e("MessagingProtocol", "Failed to parse DataChannel message", e)
                return null
            }
        }

        return try {
            classifyRawPayload(raw)
        } catch (e: Exception) {
            Log.e("MessagingProtocol", "Failed to parse DataChannel message", e)
            null
        }
    }

    /**
     * Classifies a URL-encoded DataChannel payload as either a relay key exchange
     * or a regular encrypted text message.
     *
     * Relay key exchange: has b0+b1 but NO c0 or a6.
     * Anything else is treated as a regular text message.
     */
    private fun classifyRawPayload(payload: String): DataChannelParsedMessage {
        val params = parseUrlEncodedParams(payload)
        // Both b0 and b1 must be present. The presence of either c0 or a6 alone is enough to make
        // the payload a text message.
        val hasB0B1 = params.containsKey(KEY_OUTER_SECRET) && params.containsKey(KEY_INNER_PARAMS)
        val hasC0A6 = params.containsKey(KEY_CONTENT_SECRET) || params.containsKey(KEY_MESSAGE_BODY)

        // A payload without b0/b1 is still classified as TextMessage, so decoding later is what
        // rejects it.
        return if (hasB0B1 && !hasC0A6) {
            DataChannelParsedMessage.RelayKeyExchange(payload)
        } else {
            DataChannelParsedMessage.TextMessage(payload)
        }
    }

    /**
     * Decodes connection parameters received during key negotiation.
     */
    override fun decodeConnectionParameters(
        encodedParams: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedConnectionParameters {
        try {
            val params = parseUrlEncodedParams(encodedParams)

            val encodedOuterSecret = params[KEY_OUTER_SECRET]
                ?: throw MessagingProtocolException("Missing outer secret (b0)")
            val encodedInnerParams = params[KEY_INNER_PARAMS]
                ?: throw MessagingProtocolException("Missing inner params (b1)")

            // 1. Decrypt Outer Secret (with key fallback)
            val outerSecret = decryptWithKeyFallback(encodedOuterSecret, privateKeys).plaintext

            // 2. Decrypt Inner Params
            val innerParamsString = encryptionService.decryptAES(encodedInnerParams, outerSecret)
            val innerParams = parseUrlEncodedParams(innerParamsString)

            // 3. Extract parameters
            val senderInstanceHash = innerParams[KEY_SENDER_HASH]
                ?: throw MessagingProtocolException("Missing sender hash (a1)")
            val senderBirthDateStr = innerParams[KEY_BIRTH_DATE]
                ?: throw MessagingProtocolException("Missing birth date (a2)")
            val timestamp = innerParams[KEY_TIMESTAMP]
                ?: throw MessagingProtocolException("Missing timestamp (a000)")
            val timeCode = innerParams[KEY_TIME_CODE]
                ?: throw MessagingProtocolException("Missing time code (a001)")

            // 4. Validate timestamp freshness — reject stale connection parameters
            val timestampMs = timestamp.toLongOrNull()
                ?: throw MessagingProtocolException("Invalid timestamp format (a000)")
            // The absolute value rejects timestamps too far in the future as well as stale ones.
            // For example, with now = 1000000 ms, a000 = 600000 gives age 400000, which is over
            // 300000 and rejected. Only connection parameters get this freshness check; the
            // message and base-parameter decoders accept any age.
            val age = System.currentTimeMillis() - timestampMs
            if (Math.abs(age) > MAX_CONNECTION_PARAMS_AGE_MS) {
                throw MessagingProtocolException(
                    "Connection parameters rejected: timestamp outside acceptable window"
                )
            }

            // 5. Validate timeCode against the timestamp
            val expectedTimeCode = encryptionService.sha256((timestampMs / 1000).toString())
            if (timeCode != expectedTimeCode) {
                throw MessagingProtocolException("Connection parameters rejected: timeCode mismatch")
            }

            return DecodedConnectionParameters(
                senderInstanceHash = senderInstanceHash,
                senderBirthDate = senderBirthDateStr.toLongOrNull()
                    ?: throw MessagingProtocolException("Invalid birth date format (a2)"),
                timestamp = timestampMs,
                timeCode = timeCode,
                relayKey = innerParams[KEY_RELAY_KEY],
                forwardingPublicKey = innerParams[KEY_FORWARDING_KEY]
            )

        } catch (e: MessagingProtocolException) {
            throw e
        } catch (e: EncryptionException) {
            throw MessagingProtocolException("Failed to decode connection parameters: ${e.message}", e)
        } catch (e: Exception) {
            throw MessagingProtocolException("Unexpected error decoding connection parameters", e)
        }
    }

    // =========================================================================
    // Key Fallback Helpers
    // =========================================================================

    /**
     * Holds the result of a key-fallback decryption: plaintext string,
     * the private key object, and its human-readable tag for diagnostics.
     */
    data class DecryptionResult(val plaintext: String, val key: PrivateKey, val keyTag: String)

    /**
     * Tries each private key candidate in order to decrypt the payload.
     * Returns the plaintext and the key object that succeeded.
     *
     * @param encryptedHex The ciphertext to decrypt
     * @param privateKeys Ordered list of key candidates
     * @return Decryption result containing plaintext, key object, and key tag.
     * @throws MessagingProtocolException if no key can decrypt the payload
     */
    private fun decryptWithKeyFallback(
        encryptedHex: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecryptionResult {
        /**
         * An empty key list fails up front rather than falling through to a null cause.
         */
        if (privateKeys.isEmpty()) {
            throw MessagingProtocolException("No private keys available for decryption")
        }

        var lastException: Exception? = null

        /**
         * Candidates are tried strictly in list order and the first successful decryption wins.
         * Callers control preference by ordering the list.
         */
        for ((index, candidate) in privateKeys.withIndex()) {
            try {
                val plaintextBytes = encryptionService.decryptWithPrivateKey(encryptedHex, candidate.key)
                if (BuildConfig.DEBUG) Log.d(
                    "HANDSHAKE",
                    "▶ [DECRYPT] Key fallback succeeded at index $index/${privateKeys.size} (${candidate.tag})"
                )
                return DecryptionResult(plaintextBytes.toString(Charsets.UTF_8), candidate.key, candidate.tag)
            } catch (ce: CancellationException) {
                // Rethrown before the generic catch so that a cancelled caller stops immediately
                // instead of trying the remaining keys. Kotlin's coroutine CancellationException
                // is this same type.
                throw ce  // Never swallow cancellation
            } catch (e: Exception) {
                lastException = e
            }
        }

        /**
         * Only the last candidate's failure is kept as the cause; earlier failures are discarded.
         */
        throw MessagingProtocolException(
            "Failed to decrypt with any of ${privateKeys.size} keys: ${lastException?.message}",
            lastException
        )
    }

    // =========================================================================
    // Helper Methods
    // =========================================================================

    /**
     * URL-encodes a string using form-urlencoded encoding (UTF-8).
     */
    private fun urlEncode(value: String): String {
        // Form encoding turns spaces into '+' and '+' into "%2B". Because urlDecode maps a literal
        // '+' back to a space, every value placed in a payload must go through here, and that
        // includes base64-like ciphertext.
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * URL-decodes a string using form-urlencoded decoding (UTF-8).
     * Handles %XX sequences and + signs (converted to space in form encoding).
     */
    private fun urlDecode(value: String): String {
        return URLDecoder.decode(value, Charsets.UTF_8.name())
    }

    /**
     * Parses a URL-encoded parameter string into a map.
     * Pairs without '=' are skipped; values are URL-decoded.
     */
    private fun parseUrlEncodedParams(encoded: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        // Strip leading '&' separators
        val cleaned = encoded.trimStart('&')
        // split with limit 2 keeps any '=' inside a value. A raw '&' would split the value, which
        // is why every value written by this class goes through urlEncode. Pairs with no '=' are
        // dropped, including the empty pairs from "&&". An empty input therefore yields an empty
        // map. For duplicate keys the last one wins. Keys are never URL-decoded.
        cleaned.split("&").forEach { pair ->
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) {
                val key = parts[0]
                val value = urlDecode(parts[1])
                params[key] = value
            }
        }
        return params
    }

    override fun buildIncomingMessageId(partnerName: String, timestamp: String, timeCode: String?, message: String): String {
        // A null time code contributes an empty field, so the ID is stable whether or not a time
        // code was known.
        val raw = "$partnerName|$timestamp|${timeCode ?: ""}|$message"
        // Lowercasing makes the ID independent of the case of the hash output.
        return "incoming-${encryptionService.sha256(raw).lowercase()}"
    }

    override fun decodeVerifyEnvelope(encodedPayload: String, privateKeys: List<DecryptionKeyCandidate>): DecodedVerifyEnvelope {
        try {
            val params = parseUrlEncodedParams(encodedPayload)

            val encodedOuterSecret = params[KEY_OUTER_SECRET]
                ?: throw MessagingProtocolException("VerifyEnvelope: missing b0")
            val encodedInnerParams = params[KEY_INNER_PARAMS]
                ?: throw MessagingProtocolException("VerifyEnvelope: missing b1")

            val result = decryptWithKeyFallback(encodedOuterSecret, privateKeys)
            val innerParamsString = encryptionService.decryptAES(encodedInnerParams, result.plaintext)
            val innerParams = parseUrlEncodedParams(innerParamsString)

            // No fields are required here. A missing a1 becomes "", a non-numeric a2 becomes 0,
            // and no time code check is made.
            return DecodedVerifyEnvelope(
                senderInstanceHash = innerParams[KEY_SENDER_HASH] ?: "",
                senderBirthDate = innerParams[KEY_BIRTH_DATE]?.toLongOrNull() ?: 0L,
                innerParams = innerParams,
                decryptedWithKeyTag = result.keyTag
            )
        } catch (e: MessagingProtocolException) {
            throw e
        } catch (e: Exception) {
            throw MessagingProtocolException("Verify envelope decode failed: ${e.message}", e)
        }
    }

    override fun encodeVerifyEnvelope(recipientPublicKey: String, innerFields: Map<String, String>): String {
        try {
            val outerSecret = encryptionService.generateSecret()
            val encryptedOuterSecret = encryptionService.encryptWithPublicKey(
                outerSecret.toByteArray(Charsets.UTF_8), recipientPublicKey
            )

            // Keys are written unencoded in the map's iteration order. They must not contain '&'
            // or '=' or the decoder will split them wrongly.
            val innerParamsString = innerFields.entries.joinToString("&") { (k, v) ->
                "$k=${urlEncode(v)}"
            }
            val encryptedInnerParams = encryptionService.encryptAES(innerParamsString, outerSecret)

            return buildString {
                append("$KEY_OUTER_SECRET=${urlEncode(encryptedOuterSecret)}")
                append("&$KEY_INNER_PARAMS=${urlEncode(encryptedInnerParams)}")
            }
        } catch (e: Exception) {
            // Every failure, EncryptionException included, is wrapped with the cause's message.
            throw MessagingProtocolException("Verify envelope encode failed: ${e.message}", e)
        }
    }

}
