package com.cymevio.android.service.messaging

import java.security.PrivateKey

/**
 * A candidate private key for decrypting messages, with its tag.
 */
data class DecryptionKeyCandidate(
    val key: PrivateKey,
    val tag: String,
)
