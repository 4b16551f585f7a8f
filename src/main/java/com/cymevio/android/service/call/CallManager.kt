/*
 * Declares the call-control contract, which holds no logic of its own: read-only StateFlows for
 * call, quality, PiP and video-track state, SharedFlows for incoming and unavailable call events,
 * and suspend commands that start, accept, decline or end calls.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.ConnectionQuality
import com.cymevio.android.domain.model.PiPEligibility
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.VideoTrack

/**
 * Single source of truth for call lifecycle.
 */
interface CallManager {
    /**
     * Each StateFlow always has a current value, so new collectors get the latest state at once.
     */
    val callState: StateFlow<CallState>
    val pipEligibility: StateFlow<PiPEligibility>
    val connectionQuality: StateFlow<ConnectionQuality>
    val remoteVideoTrack: StateFlow<VideoTrack?>
    val localVideoTrack: StateFlow<VideoTrack?>
    /**
     * SharedFlow has no single current value, so these are delivered as events.
     */
    val incomingCallEvents: SharedFlow<IncomingCallEvent>
    val unavailableCallEvents: SharedFlow<UnavailableCallEvent>

    @Throws(CallException::class)
    suspend fun initiateOutgoingCall(contactId: String, hasVideo: Boolean)
    suspend fun endCall()
    @Throws(CallException::class)
    suspend fun acceptIncomingCall(hasVideo: Boolean)
    suspend fun declineIncomingCall()
    fun toggleMute()
    fun toggleVideo()
    fun toggleSpeaker()
    fun switchCamera()

    @Throws(CallException::class)
    suspend fun startOutgoingCall(contactId: String, hasVideo: Boolean)
    fun handleIncomingCall(fromPeerId: String, hasVideo: Boolean, callerAlias: String?)
}
