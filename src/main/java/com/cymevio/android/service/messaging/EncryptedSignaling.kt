package com.cymevio.android.service.messaging

/**
 * Encrypted signaling data.
 */
data class EncryptedSignaling(
    val encryptedData: String,
    val encryptedKey: String,
)
