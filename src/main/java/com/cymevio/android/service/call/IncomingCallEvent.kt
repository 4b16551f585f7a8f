package com.cymevio.android.service.call

/**
 * Represents an incoming call notification event.
 *
 * This is the application-layer representation of an incoming WebRTC call,
 * extracted from the CALL_OFFER message.
 *
 * **Fields:**
 * - `contactId`: Identifier of the calling contact
 * - `contactName`: Display name of the caller
 * - `hasVideo`: Whether the call includes video (true) or audio-only (false)
 */
data class IncomingCallEvent(
    val contactId: String,
    val contactName: String,
    val hasVideo: Boolean,
)
