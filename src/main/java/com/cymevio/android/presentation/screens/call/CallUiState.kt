/*
 * Holds the call screen's display state and derives its flags and status label from the call
 * status and the elapsed duration.
 */
package com.cymevio.android.presentation.screens.call

import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.service.call.UnavailableCallReason

data class CallUiState(
    val contactName: String = "",
    val callStatus: CallStatus = CallStatus.CONNECTING,
    val duration: Long = 0,
    val hasVideo: Boolean = false,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isVideoEnabled: Boolean = false,
    val isRemoteVideoEnabled: Boolean = false,
    val unavailableEvent: UnavailableCallReason? = null
) {
    /**
     * RECONNECTING counts as both active and connecting, so isActive and isConnecting can be true
     * together.
     */
    val isActive: Boolean
        get() = callStatus == CallStatus.IN_CALL || callStatus == CallStatus.RECONNECTING

    val isConnecting: Boolean
        get() = callStatus == CallStatus.CONNECTING || callStatus == CallStatus.RECONNECTING

    val isRinging: Boolean
        get() = callStatus == CallStatus.RINGING

    val formattedDuration: String
        get() {
            // The duration is read as seconds: 3725 gives 1 hour, 2 minutes and 5 seconds, shown
            // as "01:02:05", while 125 gives "02:05".
            val hours = duration / 3600
            val minutes = (duration % 3600) / 60
            val secs = duration % 60
            return if (hours > 0) "%02d:%02d:%02d".format(hours, minutes, secs)
            else "%02d:%02d".format(minutes, secs)
        }

    val statusText: String
        get() = when (callStatus) {
            CallStatus.IDLE -> "Initializing..."
            CallStatus.CONNECTING -> "Connecting..."
            CallStatus.RINGING -> "Ringing..."
            CallStatus.IN_CALL -> formattedDuration
            CallStatus.RECONNECTING -> "Reconnecting..."
            CallStatus.ENDED -> "Call Ended"
        }
}
