/*
 * Turns WebRTC answer creation into a result for a suspended caller. The created answer is
 * rewritten with bitrate hints, set as the local description, and only then handed back through
 * the continuation.
 */
package com.cymevio.android.service.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateAnswerObserver(
    private val impl: WebRTCClientImpl,
    private val pc: PeerConnection,
    private val continuation: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        val localDesc = impl.applyBitrateHintsToSdp(sessionDescription)
        // The continuation resumes with the hinted SDP only once setLocalDescription confirms, so
        // the caller never gets an answer that has not been applied locally.
        pc.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onSetSuccess() { continuation.resume(localDesc) }
            override fun onCreateFailure(error: String?) {
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }
            override fun onSetFailure(error: String?) {
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }
        }, localDesc)
    }
    /**
     * Set callbacks on this outer observer are ignored, because the inner observer reports the
     * outcome of setting the description.
     */
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) { continuation.resumeWithException(WebRTCException("Failed to create answer: $error")) }
    override fun onSetFailure(error: String?) {}
}
