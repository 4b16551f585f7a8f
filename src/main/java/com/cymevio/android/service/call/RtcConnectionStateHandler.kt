/*
 * Passes each peer connection state change to the call manager's handler unchanged.
 */
package com.cymevio.android.service.call

import com.cymevio.android.service.webrtc.RTCConnectionState

class RtcConnectionStateHandler(
    private val callManager: CallManagerImpl
) {
    suspend operator fun invoke(state: RTCConnectionState) {
        callManager.handleConnectionStateChange(state)
    }
}
