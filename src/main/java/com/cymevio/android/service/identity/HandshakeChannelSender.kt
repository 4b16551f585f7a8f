package com.cymevio.android.service.identity

import com.cymevio.android.service.messaging.MessagingException
import org.json.JSONException

/**
 * Narrow channel-write port that the handshake-send paths use to write handshake frames.
 */
interface HandshakeChannelSender {
    /** Ensure a working handshake connection to [contactId]. */
    suspend fun ensureConnection(contactId: String): Boolean
    /** Whether a handshake channel to [contactId] is already live. */
    fun hasConnection(contactId: String): Boolean
    /** Write a raw handshake wire frame to [contactId]'s channel. */
    @Throws(MessagingException::class, JSONException::class)
    fun sendMessage(contactId: String, message: String)
}
