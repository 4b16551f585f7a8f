/*
 * Adapts setLocalDescription for an offer that has already been created into a continuation
 * result.
 */
package com.cymevio.android.service.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 로컬 Offer SDP 설정(setLocalDescription) 성공/실패를 continuation으로 전달하는 SdpObserver.
 *
 * - 성공 시 localSdp(SessionDescription)로 continuation 성공.
 */
internal class OfferLocalDescriptionObserver(
    private val continuation: CancellableContinuation<SessionDescription>,
    private val localSdp: SessionDescription,
) : SdpObserver {
    /**
     * The SDP comes in through the constructor, so the creation callbacks carry nothing this
     * observer needs.
     */
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {}
    override fun onSetSuccess() { continuation.resume(localSdp) }
    /**
     * Both failure callbacks resume with a WebRTCException, so the suspended caller sees a failed
     * set as a thrown exception.
     */
    override fun onCreateFailure(error: String?) {
        continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
    }
    override fun onSetFailure(error: String?) {
        continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
    }
}
