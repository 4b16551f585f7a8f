/*
 * Declares the interface for turning messaging payloads into strings and back: base parameters,
 * connection parameters, verify envelopes, chat messages, read receipts, delivery confirmations
 * and control payloads. Each decode method takes a list of decryption key candidates rather than a
 * single key. The companion object holds the short field keys, message-type values and limits
 * shared by implementations and callers.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ExpirationMode
import java.io.UnsupportedEncodingException

/**
 * Messaging protocol contract.
 */
interface MessagingProtocol {
    /**
     * Unlike the map overload below, this string overload also declares
     * UnsupportedEncodingException, the same exception parsePayload declares. A caller that
     * already holds a parsed map can use the other overload and catch only
     * MessagingProtocolException.
     */
    @Throws(MessagingProtocolException::class, UnsupportedEncodingException::class)
    fun decodeBaseParameters(
        encodedPayload: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedBaseParameters

    @Throws(MessagingProtocolException::class)
    fun decodeBaseParameters(
        params: Map<String, String>,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedBaseParameters

    @Throws(UnsupportedEncodingException::class)
    fun parsePayload(encodedPayload: String): Map<String, String>

    @Throws(MessagingProtocolException::class)
    fun decodeConnectionParameters(
        encodedParams: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedConnectionParameters

    /**
     * The result is nullable, so every caller must handle a null parse.
     */
    fun parseDataChannelMessage(
        data: ByteArray,
        isBinary: Boolean
    ): DataChannelParsedMessage?

    @Throws(MessagingProtocolException::class)
    fun decodeVerifyEnvelope(
        encodedPayload: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedVerifyEnvelope

    fun encodeVerifyEnvelope(
        recipientPublicKey: String,
        innerFields: Map<String, String>
    ): String

    fun decodeMessage(
        encodedMessage: String,
        privateKeys: List<DecryptionKeyCandidate>
    ): DecodedMessage

    /**
     * All four trailing parameters have defaults, so a plain message needs only plaintext,
     * recipient key, sender hash and birth date.
     */
    @Throws(MessagingProtocolException::class)
    fun encodeMessage(
        plaintext: String,
        recipientPublicKey: String,
        senderInstanceHash: String,
        senderBirthDate: Long,
        recipientRelayKey: String? = null,
        timestampMs: Long? = null,
        expirationMode: ExpirationMode? = null,
        expirationDurationSeconds: Double = 0.0
    ): String

    /**
     * recipientRelayKey has a default but is followed by parameters without defaults, so a caller
     * that omits it must pass the later arguments by name.
     */
    @Throws(MessagingProtocolException::class)
    fun encodeReadReceipt(
        readUpToTimestampMs: Long,
        recipientPublicKey: String,
        recipientRelayKey: String? = null,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String

    /**
     * The same parameter layout as encodeReadReceipt, so the same named-argument rule applies.
     */
    @Throws(MessagingProtocolException::class)
    fun encodeDeliveryConfirmation(
        confirmedTimestampMs: Long,
        recipientPublicKey: String,
        recipientRelayKey: String? = null,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String

    /**
     * Without a recipientRelayKey the content layer falls back to the recipient public key.
     */
    @Throws(MessagingProtocolException::class)
    fun encodeControlPayload(
        recipientPublicKey: String,
        recipientRelayKey: String?,
        contentParams: String,
        senderInstanceHash: String,
        senderBirthDate: Long
    ): String

    /**
     * timeCode is nullable, so an id can be built when a packet has no time code.
     */
    fun buildIncomingMessageId(
        partnerName: String,
        timestamp: String,
        timeCode: String?,
        message: String
    ): String

    fun encodeBaseParameters(
        recipientPublicKey: String,
        senderInstanceHash: String,
        senderBirthDate: Long,
        timestampMs: Long? = null
    ): String

    /**
     * Protocol field keys, message type identifiers and limits.
     */
    companion object {
        /**
         * The type values 2, 3, 4, 5 and 7 are distinct strings, and any new type value should not
         * reuse one of them.
         */
        const val DELIVERY_CONFIRMATION_TYPE = "3"
        const val KEY_ITERATION_COUNT = "a6666"
        const val KEY_EXPIRATION_ENCRYPTED = "a6668"
        /**
         * Unlike the other constants, these two limits are Int bounds rather than String field
         * keys.
         */
        const val MAXIMUM_SEGMENT_COUNT = 1_000_000
        const val MAX_FILE_ID_LENGTH = 512
        // Verification message types, carried as the "a99" message type.
        // 4 = OFFER, 5 = ACK.
        const val VERIFY_OFFER_TYPE = "4"
        const val VERIFY_ACK_TYPE = "5"
        const val KEY_CONTINUITY_TYPE = "7"
        /**
         * The b keys belong to the outer layer and the c keys to the content layer that
         * encodeControlPayload's contentParams feeds.
         */
        const val KEY_OUTER_SECRET = "b0"
        const val KEY_INNER_PARAMS = "b1"
        const val KEY_CONTENT_SECRET = "c0"
        const val KEY_CONTENT_PARAMS = "c1"
        /**
         * These key strings are written into encoded payloads, so renaming one would stop this
         * side from reading payloads that still use the old key.
         */
        const val KEY_TIMESTAMP = "a000"
        const val KEY_TIME_CODE = "a001"
        const val KEY_SENDER_HASH = "a1"
        const val KEY_BIRTH_DATE = "a2"
        const val KEY_MESSAGE_BODY = "a6"
        const val KEY_FILE_NAME = "a7"
        const val KEY_FILE_CONTENTS = "a8"
        const val KEY_FILE_TRANSFER_MODE = "a8888"
        const val KEY_FILE_SEGMENT = "a10"
        const val KEY_MESSAGE_TYPE = "a99"
        // Offline forwarding address (relay key).
        const val KEY_RELAY_KEY = "a0000"
        // Key rotation announce fields.
        const val KEY_KEYROT_VERSION = "v"
        /**
         * This is a value for the KEY_KEYROT_VERSION field, not a field key itself.
         */
        const val KEYROT_VERSION_V2 = "2"
        const val KEY_KEYROT_NEW_PUBKEY = "a3010"
        const val KEY_KEYROT_NONCE = "a3011"
        const val KEY_KEYROT_SIG = "a3012"
        const val KEY_FORWARDING_KEY = "a0001"
        // Fingerprint-verification ceremony fields: session id, the two nonces,
        // the pinned fingerprint and the two signatures.
        const val KEY_VERIFY_SID = "a3000"
        const val KEY_VERIFY_NONCE_A = "a3001"
        const val KEY_VERIFY_PIN_FINGERPRINT = "a3002"
        const val KEY_VERIFY_SIG_A = "a3003"
        const val KEY_VERIFY_NONCE_B = "a3004"
        const val KEY_VERIFY_SIG_B = "a3005"
        /**
         * Its name matches encodeDeliveryConfirmation's confirmedTimestampMs parameter, and
         * KEY_READ_UP_TO_TIMESTAMP likewise matches encodeReadReceipt's readUpToTimestampMs.
         */
        const val KEY_CONFIRMED_TIMESTAMP = "a53"
        // 2 = read receipt.
        const val READ_RECEIPT_TYPE = "2"
        const val KEY_READ_UP_TO_TIMESTAMP = "a52"
    }
}
