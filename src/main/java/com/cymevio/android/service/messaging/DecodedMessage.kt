/*
 * Carries a decrypted message with sender and timing details, and its optional content parameters.
 */
package com.cymevio.android.service.messaging

/**
 * A decoded message
 */
data class DecodedMessage(
    val content: String,
    val senderInstanceHash: String,
    val senderBirthDate: Long,
    val timestamp: Long,
    val timeCode: String,
    val contentParameters: Map<String, String>? = null,
    val expiration: ExpirationPayload? = null,
    // Tag of the key candidate that decrypted this message.
    val decryptedWithKeyTag: String = "unknown",
) {
    /**
     * True only when "a99" is exactly "2"; a null map or missing key gives false.
     */
    val isReadReceipt: Boolean get() = contentParameters?.get("a99") == "2"
    val isDeliveryConfirmation: Boolean get() = contentParameters?.get("a99") == "3"
    /**
     * A missing or non-numeric "a52", such as "abc", yields 0L.
     */
    val readUpToTimestampMs: Long get() = contentParameters?.get("a52")?.toLongOrNull() ?: 0L
    val confirmedTimestampMs: Long get() = contentParameters?.get("a53")?.toLongOrNull() ?: 0L
}
