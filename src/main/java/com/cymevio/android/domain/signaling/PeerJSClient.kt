package com.cymevio.android.domain.signaling

import com.cymevio.android.domain.model.ConnectionState
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface PeerJSClient {
    /**
     * StateFlow conflates, so a slow collector may skip intermediate connection states.
     */
    val connectionState: StateFlow<ConnectionState>
    /**
     * A SharedFlow drops nothing for late subscribers only if replay or buffering is configured;
     * otherwise start collecting before connecting.
     */
    val incomingMessages: SharedFlow<PeerJSServerMessage>

    /** The signaling server URL the client is currently connected to. */
    val currentSignalingServer: StateFlow<String>

    /** The peer ID this client is currently registered as. */
    val currentPeerId: String?

    suspend fun connect(serverUrl: String, peerId: String)
    suspend fun disconnect()

    /**
     * Suspend the client when the app moves to background.
     *
     * @return true when the underlying socket was torn down.
     */
    suspend fun suspendForBackground(): Boolean

    /** Mark the client as intentionally reconnecting. */
    fun setReconnecting()

    /** Controls whether this client should keep reconnecting while a call is active. */
    fun setKeepReconnectingForActiveCall(active: Boolean)

    /** Tells the client whether the app is in the background. */
    fun setInBackground(inBackground: Boolean)

    /** Returns whether the client is currently connected. */
    fun isConnected(): Boolean

    /** Ensure the connection is up before sending a message. */
    suspend fun ensureConnected()
    suspend fun sendHeartbeat()
    /**
     * connectionType defaults to data, not media as in ConnectionMetadata; media offers must pass
     * it explicitly.
     */
    suspend fun sendOffer(
        destinationPeerId: String,
        sdp: String,
        connectionId: String,
        connectionType: String = ConnectionMetadata.CONNECTION_TYPE_DATA,
        msg: String? = null,
        hasVideo: Boolean? = null,
        callId: String? = null,
    )

    /**
     * Unlike sendOffer, this takes no hasVideo flag; through this interface only offers carry it.
     */
    suspend fun sendAnswer(
        destinationPeerId: String,
        sdp: String,
        connectionId: String,
        connectionType: String = ConnectionMetadata.CONNECTION_TYPE_DATA,
        msg: String? = null,
        callId: String? = null,
    )

    suspend fun sendCandidate(
        destinationPeerId: String,
        candidate: CandidatePayload,
        connectionId: String = "",
        connectionType: String = ConnectionMetadata.CONNECTION_TYPE_DATA,
        msg: String? = null,
    )

    /**
     * There is no connectionType parameter, so callers cannot choose the type for call-control
     * messages here.
     */
    suspend fun sendCallControl(
        destinationPeerId: String,
        action: String,
        connectionId: String,
    )

    suspend fun sendRelayMessage(
        destinationPeerId: String,
        encryptedData: String,
        correlationId: String,
    )
}
