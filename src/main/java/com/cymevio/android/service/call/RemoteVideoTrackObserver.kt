/*
 * Marks remote video as enabled once a non-null remote track arrives; a null track never clears
 * the flag.
 */
package com.cymevio.android.service.call

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import org.webrtc.VideoTrack

class RemoteVideoTrackObserver(
    private val callManager: CallManagerImpl
) : FlowCollector<VideoTrack?> {

    override suspend fun emit(track: VideoTrack?) {
        // Checking the flag first skips a state write that would change nothing.
        if (track != null && !callManager._callState.value.isRemoteVideoEnabled) {
            callManager._callState.update { it.copy(isRemoteVideoEnabled = true) }
        }
    }
}
