/*
 * Waits for the client's data channel state flow to emit OPEN, then returns that state.
 */
package com.cymevio.android.service.call

import kotlinx.coroutines.flow.first

import org.webrtc.DataChannel

class DataChannelOpenWaiter(
    private val callManager: CallManagerImpl
) {
    private val openCheck = DataChannelOpenCheck()

    // Suspends until the data channel reports OPEN.
    suspend operator fun invoke(): DataChannel.State? {
        return callManager.webRTCClient.dataChannelState.first { openCheck(it) }
    }
}
