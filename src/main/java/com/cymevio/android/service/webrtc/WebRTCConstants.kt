package com.cymevio.android.service.webrtc

/**
 * WebRTC configuration constants
 */
 object WebRTCConstants {

    const val DATA_CHANNEL_LABEL = "messaging"

    // Media stream IDs
    const val LOCAL_STREAM_ID = "localStream"
    const val CALL_SIGNALING_LABEL = "callSignaling"

    // ──────────────────────────────────────────────────────────────────────────────
    // TIMING & RECONNECTION CONSTANTS
    // ──────────────────────────────────────────────────────────────────────────────

    /**
     * Interval between connection checks (5 seconds).
     */
    const val CONNECTION_CHECK_INTERVAL_MS = 5000L

    /**
     * Maximum time to wait for ICE connection before timeout (30 seconds).
     */
    const val ICE_CONNECTION_TIMEOUT_MS = 30000L

    /**
     * Maximum number of reconnection attempts before giving up (3 attempts).
     */
    const val MAX_RECONNECTION_ATTEMPTS = 3

    /**
     * Delay between reconnection attempts (2 seconds).
     */
    const val RECONNECTION_DELAY_MS = 2000L

    // ──────────────────────────────────────────────────────────────────────────────

    // SDP bitrate constants — values are in kbps (kilobits per second).
    const val SDP_MAX_BITRATE_KBPS     = 2500
    /**
     * Keep start between min and max: 100 ≤ 1000 ≤ 2500 kbps.
     */
    const val SDP_START_BITRATE_KBPS   = 1000
    const val SDP_MIN_BITRATE_KBPS     = 100

    // GCC (Google Congestion Control) bitrates in bps.
    const val GCC_START_BITRATE_BPS    = 1_000_000   // 1 Mbps
    /**
     * The GCC values are the SDP values times 1000, for example 2500 kbps = 2_500_000 bps. Change
     * both sets together.
     */
    const val GCC_MAX_BITRATE_BPS      = 2_500_000   // 2.5 Mbps
    const val GCC_MIN_BITRATE_BPS      = 100_000     // 0.1 Mbps

    // Video tuning constants
    const val VIDEO_TRACK_ID = "video0"
    /**
     * This cap sits below the 2.5 Mbps GCC and SDP maximum.
     */
    const val VIDEO_MAX_BITRATE_BPS = 2_000_000  // 2 Mbps

    // Capture resolution and frame rate limits
    const val VIDEO_WIDTH_MIN = 640
    /**
     * The MAX values are what enableVideoSyncBlock passes to startCapture, 1280×720 at 30 fps.
     * Each MIN value should stay at or below its MAX.
     */
    const val VIDEO_WIDTH_MAX = 1280
    const val VIDEO_HEIGHT_MIN = 480
    const val VIDEO_HEIGHT_MAX = 720
    const val VIDEO_FPS_MIN = 24
    const val VIDEO_FPS_MAX = 30

    // Audio tuning constants
    const val AUDIO_TRACK_ID = "audio0"

    // Local audio processing defaults
    const val AUDIO_ECHO_CANCELLATION = true
    const val AUDIO_NOISE_SUPPRESSION = true
    const val AUDIO_AUTO_GAIN_CONTROL = true
    const val AUDIO_HIGH_PASS_FILTER = true

    // ICE servers configuration
    val ICE_SERVERS = listOf(
        "stun:stun.l.google.com:19302",
        "stun:stun1.l.google.com:19302",
    )
    // TURN servers for NAT traversal
    data class TurnServer(
        val url: String,
        val username: String,
        val credential: String
    )

    val TURN_SERVERS = listOf(
        TurnServer(
            url = "turn:203.0.113.10",
            username = "TURN_USERNAME",
            credential = "TURN_CREDENTIAL"
        )
    )
}
