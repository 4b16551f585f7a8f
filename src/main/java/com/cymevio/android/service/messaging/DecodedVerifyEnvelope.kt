package com.cymevio.android.service.messaging

/**
 * A successfully decrypted verify envelope.
 *
 * @property senderInstanceHash the sender's instance hash
 * @property senderBirthDate the sender's birth date
 * @property innerParams the decoded inner parameters
 * @property decryptedWithKeyTag tag of the key candidate that decrypted the envelope
 */
data class DecodedVerifyEnvelope(
    val senderInstanceHash: String,
    val senderBirthDate: Long,
    val innerParams: Map<String, String>,
    val decryptedWithKeyTag: String,
)
