/*
 * Answer-side track attachment only forwards the video flag to the routine that attaches local
 * tracks to transceivers.
 */
package com.cymevio.android.service.webrtc

internal fun WebRTCClientImpl.attachTracksForAnswer(includeVideo: Boolean) {
    attachLocalTracksToTransceivers(includeVideo)
}
