/*
 * Holds decrypted text, an iteration count and an optional expiration payload.
 */
package com.cymevio.android.service.messaging

data class ContentDecryptionResult(
    val plaintext: String,
    val iterationCount: Int,
    val expiration: ExpirationPayload?,
)
