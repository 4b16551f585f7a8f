package com.cymevio.android.service.webrtc

import org.webrtc.IceCandidate

/**
 * onIceCandidate helper: emits a local ICE candidate to the SharedFlow for signaling.
 */
internal suspend fun WebRTCClientImpl.onIceCandidateEmit(candidate: IceCandidate) {
    // May suspend until subscribers have room, depending on the flow's buffer.
    _localIceCandidates.emit(candidate)
}
