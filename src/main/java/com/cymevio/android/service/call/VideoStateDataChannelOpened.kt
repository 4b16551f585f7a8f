package com.cymevio.android.service.call

import kotlinx.coroutines.flow.first

import org.webrtc.DataChannel

/**
 * Waits until the WebRTC Data Channel is fully OPEN.
 */
internal class VideoStateDataChannelOpened(private val callManager: CallManagerImpl) {

    suspend fun await(): DataChannel.State? {
        // Suspends until OPEN is emitted, so the result is always DataChannel.State.OPEN.
        return callManager.webRTCClient.dataChannelState
                .first { it == DataChannel.State.OPEN }
    }
}
