package com.cymevio.android.service.encryption

/**
 * Thrown by [EncryptionService] when a key cannot be read or a ciphertext does not decrypt: wrong
 * secret or iteration count, wrong private key, altered or malformed ciphertext.
 */
class EncryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
