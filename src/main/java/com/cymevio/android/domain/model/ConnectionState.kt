package com.cymevio.android.domain.model

/**
 * Connection state for transport.
 */
enum class ConnectionState {
    /** Not connected */
    DISCONNECTED,

    /** Connecting to endpoint */
    CONNECTING,

    /** Connected and ready */
    CONNECTED,

    /** Reconnecting after failure */
    RECONNECTING,

    /** Connection failed */
    FAILED
}
