/*
 * Delivers an ICE-restart offer to a suspended caller. The created offer gets bitrate hints, is
 * applied as the local description, and the hinted SDP is returned once that succeeds. Every
 * failure path logs and then resumes the continuation with a WebRTCException.
 */
package com.cymevio.android.service.webrtc

import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * `createOffer(iceRestart=true)` 이후 결과를 끝까지 관찰하는 observer.
 *
 * - 생성된 SDP를 로컬 description으로 설정하고, `onSetSuccess`에서 continuation을 success로 끝낸다.
 * - `onSetFailure`는 continuation이 아직 활성일 때만 실패로 완료시킨다.
 */
internal class IceRestartOfferObserver(
    private val impl: WebRTCClientImpl,
    private val pc: PeerConnection,
    private val continuation: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        // The hinted SDP, not the raw one, is both applied and returned, so the caller sends
        // exactly what was set locally.
        val localDesc = impl.applyBitrateHintsToSdp(sessionDescription)
        pc.setLocalDescription(object : SdpObserver {
            // Creation callbacks on the inner observer do nothing, because it only watches
            // setLocalDescription.
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onSetSuccess() {
                continuation.resume(localDesc)
            }
            override fun onCreateFailure(error: String?) {
                Log.e("WebRTCClientImpl", "Failed to set ICE restart offer as local description: $error")
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }

            override fun onSetFailure(error: String?) {
                Log.e("WebRTCClientImpl", "Failed to set ICE restart offer as local description: $error")
                continuation.resumeWithException(WebRTCException("Failed to set local description: $error"))
            }
        }, localDesc)
    }
    override fun onSetSuccess() {}
    /**
     * A failed creation ends the continuation here, so no local description is attempted.
     */
    override fun onCreateFailure(error: String?) {
        Log.e("WebRTCClientImpl", "Failed to create ICE restart offer: $error")
        continuation.resumeWithException(WebRTCException("Failed to create ICE restart offer: $error"))
    }
    override fun onSetFailure(error: String?) {
        Log.e("WebRTCClientImpl", "Unexpected onSetFailure in ICE restart offer creation: $error")
        // 이미 완료되었을 수 있으므로 활성일 때만 재개한다.
        if (continuation.isActive) {
            continuation.resumeWithException(WebRTCException("Unexpected set failure in ICE restart: $error"))
        }
    }
}
