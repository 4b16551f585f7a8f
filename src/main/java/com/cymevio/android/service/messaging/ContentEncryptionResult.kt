package com.cymevio.android.service.messaging

/**
 * Result of encrypting outgoing message content.
 *
 * - [a6] is the message body, encrypted at a random iteration count (1..100)
 * - [a6666] uses 5 iterations and contains the iteration count plus optional inline expiration
 * - [a6668] is an optional standalone expiration payload (currently always null)
 */
data class ContentEncryptionResult(
    val a6: String,
    val a6666: String,
    val a6668: String?
)
