/*
 * Declares the contract for one WebRTC peer connection. It exposes observable video tracks,
 * connection and data-channel state, incoming data-channel messages and locally gathered ICE
 * candidates. Alongside them are suspend calls for offer/answer negotiation, renegotiation, ICE
 * restart, media toggles, stats and shutdown.
 */
package com.cymevio.android.service.webrtc

import android.content.Context
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Interface for managing a WebRTC peer connection.
 */
interface WebRTCClient {

    val localVideoTrack: StateFlow<VideoTrack?>
    val remoteVideoTrack: StateFlow<VideoTrack?>
    val connectionState: StateFlow<RTCConnectionState>
    /**
     * Messages and candidates are SharedFlows rather than StateFlows, so equal consecutive values
     * are not conflated into one.
     */
    val dataChannelMessages: SharedFlow<String>
    val dataChannelData: SharedFlow<DataChannelMessage>
    val dataChannelState: StateFlow<DataChannel.State?>
    val localIceCandidates: SharedFlow<IceCandidate>

    /**
     * Defaults describe an audio-only offerer that is allowed non-relay candidates.
     */
    suspend fun initialize(
        context: Context,
        isAnswerer: Boolean = false,
        hasVideo: Boolean = false,
        relayOnly: Boolean = false
    )

    suspend fun createOffer(): SessionDescription

    suspend fun createAnswer(remoteSdp: SessionDescription, hasVideo: Boolean = false): SessionDescription
    /**
     * Its nullable result lets an implementation produce no offer.
     */
    suspend fun createRenegotiationOffer(): SessionDescription?
    suspend fun createIceRestartOffer(): SessionDescription
    suspend fun reconfigureAsRelayOnly()

    suspend fun setRemoteDescription(sdp: SessionDescription)

    suspend fun addIceCandidate(candidate: IceCandidate)

    fun enableVideo(enabled: Boolean)
    fun enableAudio(enabled: Boolean)
    fun switchCamera()

    suspend fun enableVideoSync(enabled: Boolean)

    fun applyVideoEncoderConstraints()

    /**
     * Failures sending on the data channel surface as WebRTCException.
     */
    @Throws(WebRTCException::class)
    fun sendDataChannelMessage(message: String)

    suspend fun getStats(): RTCStatsReport?

    fun setIceConnectionCallback(callback: IceConnectionCallback?)

    fun checkAndExposeReceiverTracks()

    suspend fun hasLocalOffer(): Boolean

    suspend fun rollbackLocalDescription()

    suspend fun close()

    /**
     * Reports ICE failure with the resulting state and a later recovery; setIceConnectionCallback
     * accepts null.
     */
    interface IceConnectionCallback {
        fun onIceConnectionFailed(state: RTCConnectionState)
        fun onIceConnectionRestored()
    }
}
