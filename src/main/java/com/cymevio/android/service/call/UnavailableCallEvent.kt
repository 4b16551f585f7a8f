package com.cymevio.android.service.call

/**
 * An outgoing call to [contactId] was refused for [reason]; emitted on
 * [CallManager.unavailableCallEvents].
 */
data class UnavailableCallEvent(
    val contactId: String,
    val reason: UnavailableCallReason,
)
