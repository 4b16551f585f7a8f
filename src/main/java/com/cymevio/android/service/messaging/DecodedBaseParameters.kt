/*
 * Bundles decoded sender and timing fields with the key tag and PrivateKey that decrypted them.
 */
package com.cymevio.android.service.messaging

import java.security.PrivateKey

data class DecodedBaseParameters(
    val senderInstanceHash: String,
    val senderBirthDate: Long,
    val timestamp: Long,
    val timeCode: String,
    val decryptedWithKeyTag: String,
    val privateKeyUsed: PrivateKey
)
