package com.cymevio.android.domain.model

/**
 * Current status of a call within the application.
 */
enum class CallStatus {
    /** No active call. */
    IDLE,
    /** Initiating an outgoing call. */
    CONNECTING,
    /** Incoming call is ringing. */
    RINGING,
    /** Call is in progress and connected. */
    IN_CALL,
    /** Connection dropped mid-call and is being re-established. */
    RECONNECTING,
    /** Call has ended. */
    ENDED
}
