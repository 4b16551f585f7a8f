package com.cymevio.android.service.webrtc

/**
 * Connection state for WebRTC peer connection
 */
enum class RTCConnectionState {
    /**
     * Names follow the W3C RTCPeerConnectionState values.
     */
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
}
