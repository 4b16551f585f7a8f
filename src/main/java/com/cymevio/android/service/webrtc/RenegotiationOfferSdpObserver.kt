/*
 * Turns an offer callback into a suspending result: the created SDP gets bitrate hints, is set as
 * the local description, and only then resumes the continuation with that hinted SDP. Errors from
 * either creating the offer or setting it resume the continuation with a WebRTCException.
 */
package com.cymevio.android.service.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RenegotiationOfferSdpObserver(
    private val webRtcClient: WebRTCClientImpl,
    private val pc: PeerConnection,
    private val continuation: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // Apply bitrate hints to SDP before setting local description
        val localSdp = webRtcClient.applyBitrateHintsToSdp(sdp)
        // Local description must be set before resuming, so the caller never signals an SDP the
        // peer connection has not applied.
        pc.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {}
            override fun onSetSuccess() {
                continuation.resume(localSdp)
            }
            override fun onCreateFailure(error: String) {
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }
            override fun onSetFailure(error: String) {
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }
        }, localSdp)
    }
    override fun onCreateFailure(error: String) {
        continuation.resumeWithException(WebRTCException("Failed to create offer: $error"))
    }
    /**
     * No-op because setting is reported to the inner observer, not this one.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String) {}
}
