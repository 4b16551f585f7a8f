package com.cymevio.android.service.webrtc.audio

/**
 * Why the current route was chosen. Declared from weakest to strongest: [RouteResolver] compares
 * origins by this order, and a weaker origin never overrides a stronger one.
 */
internal enum class RouteOrigin {
    /** Synced from the system's own routing. */
    SYSTEM_DEFAULT,

    /** The call's default: speaker for video or without earpiece, earpiece otherwise. */
    CALL_POLICY,

    /** An explicit user choice, or an accessory connected during the call. */
    USER_CHOICE,

    /** An accessory the system already routed to when the call started. */
    PRE_EXISTING_ACCESSORY
}
