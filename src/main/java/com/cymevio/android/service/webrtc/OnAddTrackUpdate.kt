package com.cymevio.android.service.webrtc

import org.webrtc.VideoTrack

/**
 * onAddTrack helper: publishes the remote video track when its id changes.
 */
internal fun WebRTCClientImpl.onAddTrackUpdate(
    trackId: String,
    track: VideoTrack,
) {
    // A repeat callback for the same track id publishes nothing new.
    if (this.remoteVideoTrackId != trackId) {
        this.remoteVideoTrackId = trackId
        _remoteVideoTrack.value = track
    }
}
