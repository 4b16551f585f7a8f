package com.cymevio.android.service.webrtc

/**
 * onIceConnectionChange helper: handles the new ICE state, publishes it and remembers it
 * as the previous state.
 */
internal fun WebRTCClientImpl.onIceConnectionChangeUpdate(rtcState: RTCConnectionState) {
    // Runs before previousConnectionState is overwritten, so the handler can still see the prior
    // state.
    handleIceConnectionStateChange(rtcState)
    _connectionState.value = rtcState
    this.previousConnectionState = rtcState
}
