/*
 * Writes the latest data channel state into the client's backing state value, replacing the
 * previous state.
 */
package com.cymevio.android.service.webrtc

import org.webrtc.DataChannel

internal fun WebRTCClientImpl.updateDataChannelState(currentState: DataChannel.State) {
    _dataChannelState.value = currentState
}
