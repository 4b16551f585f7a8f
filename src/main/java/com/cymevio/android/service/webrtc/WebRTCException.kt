package com.cymevio.android.service.webrtc

/**
 * Exception wrapper for WebRTC operations.
 */
class WebRTCException(message: String, cause: Throwable? = null) : Exception(message, cause)
