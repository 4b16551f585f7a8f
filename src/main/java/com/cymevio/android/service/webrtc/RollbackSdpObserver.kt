package com.cymevio.android.service.webrtc

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver for a local description rollback. Resumes the waiting coroutine
 * on success and on failure alike.
 */
class RollbackSdpObserver(private val continuation: CancellableContinuation<Unit>) : SdpObserver {
    /**
     * This never resumes; only onSetSuccess and the two failure callbacks end the wait.
     */
    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() {
        Log.i("WebRTCClientImpl", "Rollback succeeded — signaling state is now stable")
        continuation.resume(Unit)
    }
    /**
     * Failures are logged and then treated like success, so the caller cannot tell a failed
     * rollback from a completed one.
     */
    override fun onCreateFailure(error: String) {
        Log.e("WebRTCClientImpl", "Rollback create failed: $error")
        continuation.resume(Unit) // resume anyway
    }
    override fun onSetFailure(error: String) {
        Log.e("WebRTCClientImpl", "Rollback set failed: $error")
        continuation.resume(Unit) // resume anyway
    }
}
