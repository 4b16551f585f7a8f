package com.cymevio.android.service.webrtc

import android.util.Log
import java.util.concurrent.CancellationException
import org.webrtc.RtpTransceiver

/**
 * Turns the local camera track on or off and sets the video transceiver direction to
 * SEND_RECV or RECV_ONLY accordingly. If enabling fails, the local track is disabled again.
 */
internal fun WebRTCClientImpl.videoEnabledUpdate(enabled: Boolean) {
    try {
        if (enabled) {
            // Camera on: enable the track and make sure it is attached to a video sender
            this.localVideoTrackInternal?.setEnabled(true)
            // The transceiver and sender are prepared before the track is published, so observers
            // only see a track already attached for sending.
            addVideoTransceiverIfNeeded()
            this.ensureVideoTrackOnSender()
            _localVideoTrack.value = this.localVideoTrackInternal
        } else {
            // Camera off: stop publishing the local track and disable it
            _localVideoTrack.value = null
            this.localVideoTrackInternal?.setEnabled(false)
        }
        updateVideoTransceiverDirection(
            if (enabled) {
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            } else {
                RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("WebRTCClientImpl", "enableVideo: transceiver operations failed for enabled=$enabled", e)
        // Only enabling is rolled back. A failed disable has already cleared the published track.
        if (enabled) {
            _localVideoTrack.value = null
            this.localVideoTrackInternal?.setEnabled(false)
        }
    }
}
