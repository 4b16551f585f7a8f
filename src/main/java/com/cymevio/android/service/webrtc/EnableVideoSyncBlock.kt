package com.cymevio.android.service.webrtc

import android.util.Log
import org.webrtc.RtpTransceiver

/**
 * Starts or stops the camera capture, enables or disables the local video track
 * and updates the video transceiver direction to match.
 */
 internal suspend fun WebRTCClientImpl.enableVideoSyncBlock(enabled: Boolean) {
    // ── Step 1: Control the camera hardware via VideoCapturer ──────────────────
    //
    // Order:
    //   1. startCapture() is called FIRST — this is what starts the camera hardware
    //   2. localVideoTrackInternal.setEnabled() and UI binding come AFTER
    //
    // startCaptureExecuted tracks whether step 1 succeeded, used by step 2.
    var startCaptureExecuted = false

    if (enabled) {
        // Only mutate state when transitioning from off → on.
        // If already capturing, skip the hardware reinitialization entirely;
        // ensureVideoTrackOnSender() below still runs.
        if (isCapturing.compareAndSet(false, true)) {
            // FIRST: start the camera hardware
            // Only do this when transitioning from off → on, not on repeated re-enables.
            val capturer = videoCapturer
            if (capturer == null) {
                // Release the flag claimed by compareAndSet so a later enable retries startCapture
                // instead of believing capture is already running.
                isCapturing.set(false)
                Log.w("WebRTCClientImpl", "enableVideoSync: no camera capturer available")
            } else {
                try {
                    capturer.startCapture(
                        WebRTCConstants.VIDEO_WIDTH_MAX,
                        WebRTCConstants.VIDEO_HEIGHT_MAX,
                        WebRTCConstants.VIDEO_FPS_MAX
                    )
                    // Set only when startCapture returned without throwing.
                    startCaptureExecuted = true
                } catch (e: Exception) {
                    // Clear the claim on failure too, so isCapturing never reads true while no
                    // capture runs.
                    isCapturing.set(false)
                    Log.e("WebRTCClientImpl", "enableVideoSync: startCapture failed", e)
                }
            }
        } else {
            // Already capturing — track is fine as-is, skip hardware reinit
            startCaptureExecuted = true
        }
    } else {
        // Only an on-to-off transition stops the camera, so repeated disables never call
        // stopCapture twice. The flag is cleared before stopping, so a failed stop still leaves
        // the state as not capturing.
        if (isCapturing.compareAndSet(true, false)) {
            try {
                videoCapturer?.stopCapture()
            } catch (e: Exception) {
                Log.w("WebRTCClientImpl", "enableVideoSync: stopCapture failed", e)
            }
        }
    }

    // ── Step 2: Manage video track & UI state ───────────────────────────────
    // If the camera could not be started, the track is left disabled and the
    // UI stream is not set; only the transceiver direction is updated.
    if (enabled && !startCaptureExecuted) {
        Log.w("WebRTCClientImpl", "enableVideoSync: skipping track enable — capture not started")
        // The direction follows the requested state, not capture success, so the peer sees
        // SEND_RECV even though no frames flow.
        updateVideoTransceiverDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
        return
    }
    if (enabled) {
        // Enable the track now that capture is running.
        localVideoTrackInternal?.let { track ->
            track.setEnabled(true)
        }

        // Ensure our video transceiver exists before propagating the track
        if (!isAnswererMode) {
            // In answerer mode no transceiver is added here, but ensureVideoTrackOnSender still
            // runs in both modes.
            addVideoTransceiverIfNeeded()
        }
        ensureVideoTrackOnSender()

        // ── Step 3: Bind video track to the UI stream ─────────────────────
        _localVideoTrack.value = localVideoTrackInternal
    } else {
        // Unhook the UI first, then disable the track.
        _localVideoTrack.value = null
        localVideoTrackInternal?.let { track ->
            track.setEnabled(false)
        }
    }

    // ── Step 4: Update transceiver direction to match new state ──────────────
    updateVideoTransceiverDirection(
        if (enabled) RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        else         RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
    )
}
