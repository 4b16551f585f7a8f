package com.cymevio.android.service.call

/**
 * Why an outgoing call was refused before any signalling was sent.
 */
enum class UnavailableCallReason {
    /** The contact is not mutually verified, so calls are disabled for it. */
    UNVERIFIED,

    /** The contact is verified but not reachable right now. */
    OFFLINE,

    /** The contact is unknown on this device, or its lookup failed. */
    UNKNOWN,
}
