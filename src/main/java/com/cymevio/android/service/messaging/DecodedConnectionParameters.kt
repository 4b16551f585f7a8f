/*
 * Decoded sender and timing fields; relayKey and forwardingPublicKey may each be null.
 */
package com.cymevio.android.service.messaging

data class DecodedConnectionParameters(
    val senderInstanceHash: String,
    val senderBirthDate: Long,
    val timestamp: Long,
    val timeCode: String,
    val relayKey: String?,
    val forwardingPublicKey: String?
)
