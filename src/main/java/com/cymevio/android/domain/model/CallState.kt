package com.cymevio.android.domain.model

/**
 * Overall state of the call session.
 *
 * @property status Current call state (IDLE when no call active).
 * @property remotePeerId Peer ID of the other party, or null.
 * @property remoteAlias Human-readable alias of the remote peer (e.g. "blue_lion"), or null.
 * @property hasVideo Whether the call includes video.
 * @property isMuted Whether the local microphone is muted.
 * @property isSpeakerOn Whether the speakerphone is active.
 * @property duration Call duration in seconds.
 * @property isRemoteVideoEnabled Whether the remote party has enabled video.
 */
data class CallState(
    val status: CallStatus,
    val remotePeerId: String?,
    val remoteAlias: String?,
    val hasVideo: Boolean,
    val isMuted: Boolean,
    val isSpeakerOn: Boolean,
    val duration: Long,
    val isRemoteVideoEnabled: Boolean = false
) {
    /** True when any call activity is in progress (neither idle nor ended). */
    val isActive: Boolean get() = status != CallStatus.IDLE && status != CallStatus.ENDED

    /** True when a call is successfully connected. */
    val isConnected: Boolean get() = status == CallStatus.IN_CALL

    /** True when an incoming call is ringing. */
    val isRinging: Boolean get() = status == CallStatus.RINGING

    /** True when a call is in the process of being established or re-established. */
    val isConnecting: Boolean get() = status == CallStatus.CONNECTING || status == CallStatus.RECONNECTING

    /** Display name for the remote party — alias preferred, falls back to peer ID. */
    val remoteDisplayName: String? get() = remoteAlias?.takeIf { it.isNotBlank() } ?: remotePeerId

    /** Formatted duration string (MM:SS or HH:MM:SS). */
    val formattedDuration: String get() {
        // Duration is split into whole hours, leftover minutes and seconds; for example, 3725
        // gives 1 h, 2 min, 5 s.
        val hours = duration / 3600
        val minutes = (duration % 3600) / 60
        val seconds = duration % 60
        return when {
            // The hours field appears only from one hour up: 3725 prints "01:02:05", while 125
            // prints "02:05". Above 99 hours the field widens beyond two digits.
            hours > 0 -> "%02d:%02d:%02d".format(hours, minutes, seconds)
            else -> "%02d:%02d".format(minutes, seconds)
        }
    }

    /**
     * Every factory state starts with duration 0, microphone unmuted, speaker off and remote video
     * disabled. Outgoing and incoming differ only in the starting status.
     */
    companion object {
        /** Default idle state. */
        val IDLE = CallState(
            status = CallStatus.IDLE,
            remotePeerId = null,
            remoteAlias = null,
            hasVideo = false,
            isMuted = false,
            isSpeakerOn = false,
            duration = 0
        )

        /** Creates an outgoing call state. */
        fun outgoing(remotePeerId: String, remoteAlias: String?, hasVideo: Boolean = false) = CallState(
            status = CallStatus.CONNECTING,
            remotePeerId = remotePeerId,
            remoteAlias = remoteAlias,
            hasVideo = hasVideo,
            isMuted = false,
            isSpeakerOn = false,
            duration = 0
        )

        /** Creates an incoming call state. */
        fun incoming(remotePeerId: String, remoteAlias: String?, hasVideo: Boolean = false) = CallState(
            status = CallStatus.RINGING,
            remotePeerId = remotePeerId,
            remoteAlias = remoteAlias,
            hasVideo = hasVideo,
            isMuted = false,
            isSpeakerOn = false,
            duration = 0
        )
    }
}
