/*
 * Turns the SdpObserver callbacks for setting a remote description into a coroutine result:
 * success resumes with Unit, and either failure resumes with a WebRTCException holding the error
 * text.
 */
package com.cymevio.android.service.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SDP Observer for setting remote description.
 */
 class SetRemoteDescriptionObserver(
        private val continuation: CancellableContinuation<Unit>
    ) : SdpObserver {
        /**
         * Leaves the continuation untouched, so the waiting coroutine resumes only through the
         * other callbacks.
         */
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() = continuation.resume(Unit)
        override fun onCreateFailure(error: String) {
            continuation.resumeWithException(WebRTCException("Failed to set remote description: $error"))
        }
        override fun onSetFailure(error: String) {
            continuation.resumeWithException(WebRTCException("Failed to set remote description: $error"))
        }
    }
