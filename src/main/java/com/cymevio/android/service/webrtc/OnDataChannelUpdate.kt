package com.cymevio.android.service.webrtc

import android.util.Log
import java.util.concurrent.CancellationException
import org.webrtc.DataChannel

/**
 * onDataChannel() callback body.
 *
 * Swaps in a new data channel: closes old one if present, registers observer, posts state.
 */
internal fun WebRTCClientImpl.onDataChannelUpdate(dataChannel: DataChannel) {
    // The old channel's observer is unregistered before closing, so its teardown events aren't
    // observed. Other errors are only logged, so the new channel is still installed.
    this.dataChannel?.let { oldDC ->
        try {
            oldDC.unregisterObserver()
            oldDC.close()
            oldDC.dispose()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("WebRTCClientImpl", "Error disposing old data channel", e)
        }
    }
    dataChannel.registerObserver(createDataChannelObserver())
    this.dataChannel = dataChannel
    _dataChannelState.value = dataChannel.state()
}
