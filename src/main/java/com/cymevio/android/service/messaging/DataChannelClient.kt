package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.service.webrtc.DataChannelMessage
import com.cymevio.android.service.webrtc.PeerConnectionFactoryProvider
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCConstants
import com.cymevio.android.service.webrtc.WebRTCException
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * WebRTC Data Channel Client for PRVC Messaging
 *
 * Encapsulates a WebRTC PeerConnection and DataChannel for P2P messaging.
 * One instance per contact session.
 *
 * Features:
 * - Reliable ordered delivery (TCP-style)
 * - SDP/ICE negotiation handling
 * - Coroutine-based API with PeerConnection calls on a single-thread dispatcher
 *
 * @param contactId The contact this client connects to
 * @param factoryProvider Shared PeerConnectionFactory provider
 */
class DataChannelClient(
    private val contactId: String,
    private val factoryProvider: PeerConnectionFactoryProvider
) {
    companion object {
        private const val TAG = "DataChannelClient"
        private const val DATA_CHANNEL_LABEL = "messaging"

        // WebRTC buffer thresholds
        // High watermark: stop sending when buffer exceeds 256 KB
        const val BUFFER_HIGH_WATERMARK = 256 * 1024L  // 256 KB

        // Low watermark: resume sending when buffer drains to 64 KB
        const val BUFFER_LOW_WATERMARK = 64 * 1024L    // 64 KB

        // Maximum time to wait for buffer to drain before timing out
        private const val BUFFER_DRAIN_TIMEOUT_MS = 30_000L  // 30 seconds
    }

    // PeerConnection for WebRTC communication
    @Volatile
    private var peerConnection: PeerConnection? = null

    // DataChannel for messaging
    @Volatile
    private var dataChannel: DataChannel? = null

    // Cached DataChannel state to avoid JNI crashes during teardown
    @Volatile private var cachedDataChannelState: DataChannel.State? = null

    // Coroutine scope for async operations
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Single-thread dispatcher for PeerConnection operations
    // Ensures thread safety for WebRTC API calls and ICE candidate management
    private val pcDispatcher = Dispatchers.IO.limitedParallelism(1)

    // StateFlow for connection state
    private val _connectionState = MutableStateFlow(RTCConnectionState.NEW)
    val connectionState: StateFlow<RTCConnectionState> = _connectionState.asStateFlow()

    // SharedFlow for received data channel messages
    private val _dataChannelData = MutableSharedFlow<DataChannelMessage>(
        replay = 0,
        extraBufferCapacity = 256,  // Buffer messages to prevent drops during processing
        onBufferOverflow = BufferOverflow.SUSPEND
    )
    val dataChannelData: SharedFlow<DataChannelMessage> = _dataChannelData.asSharedFlow()

    // SharedFlow for local ICE candidates (to send via signaling)
    private val _localIceCandidates = MutableSharedFlow<IceCandidate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val localIceCandidates: SharedFlow<IceCandidate> = _localIceCandidates.asSharedFlow()

    // One-shot event for data channel open
    // Using buffer=1 so the event is not lost if emitted before a subscriber attaches
    private val _dataChannelReady = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val dataChannelReady: SharedFlow<Unit> = _dataChannelReady.asSharedFlow()

    // Track if we're the initiator
    @Volatile
    private var isInitiator = false

    // Pending ICE candidate buffer
    // WebRTC may send ICE candidates before SDP answer (trickle ICE protocol)
    // Buffer candidates until remoteDescription is set, then flush in order
    private val pendingIceCandidates = mutableListOf<IceCandidate>()

    // Flag to track if remoteDescription has been set
    private var isRemoteDescriptionSet = false

    // Initialization flag
    private var isInitialized = false

    /**
     * Get current buffered amount on the data channel.
     * Returns 0 if there is no data channel.
     */
    fun bufferedAmount(): Long {
        return dataChannel?.bufferedAmount() ?: 0L
    }

    /**
     * Wait until the data channel buffer drains below the low watermark.
     * Returns immediately if the buffer is below the high watermark.
     *
     * @return true if buffer drained below watermark, false if timeout
     */
    suspend fun awaitBufferBelow(): Boolean {
        // bufferedAmount() is 0 when there is no channel, so after close() this always returns
        // true at once.
        if (bufferedAmount() < BUFFER_HIGH_WATERMARK) return true

        // The buffer is above the high watermark here, so wait for it to fall below the low one.
        // For example, at 300 KB buffered this returns only once less than 64 KB (65,536 bytes)
        // remains, or returns false after 30 s. The gap between the two marks keeps callers from
        // waking on every small drain.
        val deadline = System.currentTimeMillis() + BUFFER_DRAIN_TIMEOUT_MS
        do {
            if (System.currentTimeMillis() >= deadline) return false  // Timeout
            // Polls every 5 ms, so a full 30 s wait makes about 6,000 checks. The deadline is
            // tested before each sleep, so the wait can run past 30 s by at most one poll.
            delay(5L)
        } while (bufferedAmount() >= BUFFER_LOW_WATERMARK)
        return true
    }

    /**
     * Initialize the WebRTC client.
     * Must be called before createOffer/createAnswer.
     */
    suspend fun initialize() = withContext(pcDispatcher) {
        // The check runs on pcDispatcher, so concurrent calls create only one PeerConnection.
        if (isInitialized) return@withContext

        createPeerConnection()
        isInitialized = true

    }

    /**
     * Create SDP offer (initiator side).
     *
     * @return SessionDescription with offer SDP
     */
    suspend fun createOffer(): SessionDescription = withContext(pcDispatcher) {
        suspendCancellableCoroutine { continuation ->
            isInitiator = true

            val pc = peerConnection
            if (pc == null) {
                continuation.resumeWithException(WebRTCException("PeerConnection not initialized"))
                return@suspendCancellableCoroutine
            }

            // Create data channel before offer (ensures it's included in SDP)
            createDataChannel()

            // Both flags are false, so the SDP asks for no audio or video and carries only the
            // data channel.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }

            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onSetSuccess() {
                            // Resumes only after setLocalDescription succeeds, so the SDP returned
                            // to the caller is already applied locally. The outer observer's set
                            // callbacks never fire for a create call.
                            continuation.resume(sdp)
                        }
                        override fun onCreateFailure(error: String?) {
                            continuation.resumeWithException(
                                WebRTCException("Failed to set local description: $error")
                            )
                        }
                        override fun onSetFailure(error: String?) {
                            continuation.resumeWithException(
                                WebRTCException("Failed to set local description: $error")
                            )
                        }
                    }, sdp)
                }

                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to create offer: $error")
                    )
                }
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }
    }

    /**
     * Create SDP answer (responder side).
     *
     * @param remoteSdp The offer SDP from the initiator
     * @return SessionDescription with answer SDP
     */
    suspend fun createAnswer(remoteSdp: SessionDescription): SessionDescription = withContext(pcDispatcher) {
        isInitiator = false

        // Set remote description first (suspends until ICE flush completes)
        setRemoteDescription(remoteSdp)

        return@withContext suspendCancellableCoroutine { continuation ->
            val pc = peerConnection
            if (pc == null) {
                continuation.resumeWithException(WebRTCException("PeerConnection not initialized"))
                return@suspendCancellableCoroutine
            }

            // The same constraints as the offer: the answer carries only the data channel.
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"))
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
            }

            pc.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onSetSuccess() {
                            continuation.resume(sdp)
                        }
                        override fun onCreateFailure(error: String?) {
                            continuation.resumeWithException(
                                WebRTCException("Failed to set local description: $error")
                            )
                        }
                        override fun onSetFailure(error: String?) {
                            continuation.resumeWithException(
                                WebRTCException("Failed to set local description: $error")
                            )
                        }
                    }, sdp)
                }

                override fun onSetSuccess() {}
                override fun onCreateFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to create answer: $error")
                    )
                }
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }
    }

    /**
     * Set remote SDP (answer or offer).
     * After setting remote description, flushes any buffered ICE candidates.
     *
     * @param sdp The remote session description
     */
    suspend fun setRemoteDescription(sdp: SessionDescription) = withContext(pcDispatcher) {
        suspendCancellableCoroutine { continuation ->
            val pc = peerConnection
            if (pc == null) {
                continuation.resumeWithException(WebRTCException("PeerConnection not initialized"))
                return@suspendCancellableCoroutine
            }

            pc.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onSetSuccess() {
                    continuation.resume(Unit)
                }
                override fun onCreateFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to set remote description: $error")
                    )
                }
                override fun onSetFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to set remote description: $error")
                    )
                }
            }, sdp)
        }

        // Remote description is now set - flush buffered ICE candidates
        isRemoteDescriptionSet = true
        // The flush runs on pcDispatcher in the same block that sets the flag, so no
        // addIceCandidate call can slip in between the two and reorder candidates.
        flushPendingIceCandidates()
    }

    /**
     * Add remote ICE candidate.
     * Buffers the candidate if remoteDescription hasn't been set yet (trickle ICE protocol).
     * Candidates are flushed automatically after setRemoteDescription is called.
     *
     * @param candidate The ICE candidate to add
     */
    suspend fun addIceCandidate(candidate: IceCandidate) = withContext(pcDispatcher) {
        // The flag and pendingIceCandidates are not synchronized. They are only touched on
        // pcDispatcher, which runs one task at a time. After close() the flag is false again, so
        // late candidates are buffered rather than added to a closed connection.
        if (!isRemoteDescriptionSet) {
            // Buffer the candidate until the remote description is set
            pendingIceCandidates.add(candidate)
            return@withContext
        }

        val pc = peerConnection ?: throw WebRTCException("PeerConnection not initialized")
        val added = pc.addIceCandidate(candidate)
        if (!added) {
            android.util.Log.w(TAG, "[$contactId] Failed to add ICE candidate: sdpMid='${candidate.sdpMid}'")
        }
    }

    /**
     * Send string message through data channel.
     *
     * @param message The message to send
     */
    @Throws(WebRTCException::class)
    fun sendMessage(message: String) {
        val channel = dataChannel
            ?: throw WebRTCException("Data channel not initialized for contact: $contactId")

        // Native calls can throw when the data channel is torn down mid-operation
        try {
            if (channel.state() != DataChannel.State.OPEN) {
                throw WebRTCException(
                    "Data channel is not open for contact: $contactId (state: ${channel.state()})"
                )
            }

            val messageBuffer = ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8))
            // The second argument marks the frame as text, so the peer receives a string message.
            // The bytes are UTF-8.
            val buffer = DataChannel.Buffer(messageBuffer, false) // false = text

            if (!channel.send(buffer)) {
                throw WebRTCException("Failed to send message to contact: $contactId")
            }
        } catch (e: WebRTCException) {
            throw e
        } catch (e: Throwable) {
            throw WebRTCException("Data channel torn down during send for contact: $contactId", e)
        }
    }

    /**
     * Send binary data through data channel.
     *
     * @param data The binary data to send
     */
    @Throws(WebRTCException::class)
    fun sendBinaryData(data: ByteArray) {
        val channel = dataChannel
            ?: throw WebRTCException("Data channel not initialized for contact: $contactId")

        try {
            if (channel.state() != DataChannel.State.OPEN) {
                throw WebRTCException(
                    "Data channel is not open for contact: $contactId (state: ${channel.state()})"
                )
            }

            val messageBuffer = ByteBuffer.wrap(data)
            // true marks the frame as binary, so the peer receives the bytes as given, not decoded
            // as text.
            val buffer = DataChannel.Buffer(messageBuffer, true) // true = binary

            if (!channel.send(buffer)) {
                throw WebRTCException("Failed to send binary data to contact: $contactId")
            }
        } catch (e: WebRTCException) {
            throw e
        } catch (e: Throwable) {
            throw WebRTCException("Data channel torn down during send for contact: $contactId", e)
        }
    }

    /**
     * Check if data channel is open and ready for messaging.
     */
    fun isReady(): Boolean {
        return dataChannel?.state() == DataChannel.State.OPEN
    }

    /**
     * Get the data channel state, preferring the cached value.
     * Returns null if there is no channel or its state cannot be read.
     *
     * - OPEN: Ready for messaging
     * - CONNECTING: Still establishing
     * - CLOSING/CLOSED: Connection ended
     */
    fun dataChannelStateOrNull(): DataChannel.State? {
        cachedDataChannelState?.let { return it }
        return try {
            dataChannel?.state()?.also { cachedDataChannelState = it }
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Check if the ICE connection is established (CONNECTED state).
     */
    fun isConnected(): Boolean {
        return _connectionState.value == RTCConnectionState.CONNECTED
    }

    /**
     * Check if connection has failed (FAILED, DISCONNECTED, or CLOSED states).
     */
    fun isConnectionFailed(): Boolean {
        val state = _connectionState.value
        // This includes DISCONNECTED, which ICE can leave again on its own, so a true result here
        // need not be final.
        return state == RTCConnectionState.FAILED ||
                state == RTCConnectionState.DISCONNECTED ||
                state == RTCConnectionState.CLOSED
    }

    /**
     * Close the connection and release resources.
     */
    suspend fun close() = withContext(pcDispatcher) {
        // Mark as closed first
        _connectionState.value = RTCConnectionState.CLOSED

        // Drop any buffered candidates that were never applied
        if (pendingIceCandidates.isNotEmpty()) {
            android.util.Log.w(TAG, "[$contactId] Dropping ${pendingIceCandidates.size} buffered ICE candidates on close")
        }
        isRemoteDescriptionSet = false
        pendingIceCandidates.clear()

        // Swap-to-null pattern: grab the reference and null the field before close/dispose
        val dc = dataChannel
        dataChannel = null
        try {
            dc?.close()
            dc?.dispose()
        } catch (e: Throwable) {
            // Errors during teardown are ignored
        }
        cachedDataChannelState = DataChannel.State.CLOSED

        // Null out PeerConnection reference before close/dispose
        val pc = peerConnection
        peerConnection = null
        try {
            pc?.close()
            pc?.dispose()
        } catch (e: Throwable) {
            // Errors during teardown are ignored
        }

        // Reset initialization flag
        isInitialized = false

        // Cancel coroutine scope to prevent memory leaks
        scope.cancel()
    }

    // ==================== Private Helpers ====================

    /**
     * Flush buffered ICE candidates to PeerConnection.
     * Called after setRemoteDescription completes.
     */
    private fun flushPendingIceCandidates() {
        if (pendingIceCandidates.isEmpty()) {
            return
        }

        val pc = peerConnection
        if (pc == null) {
            android.util.Log.w(TAG, "[$contactId] Cannot flush ICE candidates - no peer connection")
            pendingIceCandidates.clear()
            return
        }

        // Candidates are applied in arrival order. A rejected one is logged and skipped, and the
        // list is cleared on every path, so nothing is flushed twice.
        for (candidate in pendingIceCandidates) {
            val added = pc.addIceCandidate(candidate)
            if (!added) {
                android.util.Log.w(TAG, "[$contactId] Failed to add buffered ICE candidate: sdpMid='${candidate.sdpMid}'")
            }
        }
        pendingIceCandidates.clear()
    }

    /**
     * Create PeerConnection with ICE configuration.
     */
    private fun createPeerConnection() {
        val factory = factoryProvider.getFactory()

        val iceServers = mutableListOf<PeerConnection.IceServer>()

        // STUN servers
        for (stunUrl in WebRTCConstants.ICE_SERVERS) {
            iceServers.add(
                PeerConnection.IceServer.builder(stunUrl).createIceServer()
            )
        }

        // TURN servers
        for (turnServer in WebRTCConstants.TURN_SERVERS) {
            iceServers.add(
                PeerConnection.IceServer.builder(turnServer.url)
                    .setUsername(turnServer.username)
                    .setPassword(turnServer.credential)
                    .createIceServer()
            )
        }

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // Use UNIFIED_PLAN SDP semantics
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

            // Continual gathering for better connectivity
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

            // Max bundle policy for efficiency
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE

            // RTCP multiplexing required
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE

            // TCP candidates disabled
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED

            // Pre-gather one candidate pool entry before offer/answer
            iceCandidatePoolSize = 1
        }

        // If this leaves peerConnection null, createOffer, createAnswer and setRemoteDescription
        // fail with "PeerConnection not initialized". createDataChannel then creates nothing.
        peerConnection = factory.createPeerConnection(
            rtcConfig,
            createPeerConnectionObserver()
        )
    }

    /**
     * Create DataChannel for messaging.
     *
     * Configured for reliable ordered delivery (TCP-style):
     * - ordered=true: Messages arrive in correct order
     * - negotiated=false: Use in-band negotiation (single data channel)
     */
    private fun createDataChannel() {
        // Keeps at most one locally created channel, so a repeated createOffer does not add a
        // second one to the SDP.
        if (dataChannel != null) return

        val init = DataChannel.Init().apply {
            ordered = true      // Reliable ordered delivery (TCP-style)
            negotiated = false  // In-band negotiation
        }

        val created = peerConnection?.createDataChannel(DATA_CHANNEL_LABEL, init)
        dataChannel = created
        cachedDataChannelState = created?.state() ?: DataChannel.State.CONNECTING
        created?.registerObserver(createDataChannelObserver())
    }

    /**
     * Create PeerConnection observer for connection events.
     */
    private fun createPeerConnectionObserver(): PeerConnection.Observer {
        return object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
                // Signaling state changed
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                val newState = when (state) {
                    PeerConnection.IceConnectionState.NEW -> RTCConnectionState.NEW
                    PeerConnection.IceConnectionState.CHECKING -> RTCConnectionState.CONNECTING
                    PeerConnection.IceConnectionState.CONNECTED -> RTCConnectionState.CONNECTED
                    // COMPLETED also maps to CONNECTED, so isConnected() is true in both ICE
                    // states.
                    PeerConnection.IceConnectionState.COMPLETED -> RTCConnectionState.CONNECTED
                    PeerConnection.IceConnectionState.DISCONNECTED -> RTCConnectionState.DISCONNECTED
                    PeerConnection.IceConnectionState.FAILED -> RTCConnectionState.FAILED
                    PeerConnection.IceConnectionState.CLOSED -> RTCConnectionState.CLOSED
                }
                _connectionState.value = newState


                // Log connection state changes for debugging
                if (newState == RTCConnectionState.FAILED ||
                    newState == RTCConnectionState.DISCONNECTED) {
                    Log.w(TAG, "[$contactId] ICE connection: $newState")
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
                // ICE connection receiving state changed
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                // ICE gathering state changed
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                // emit is a suspend call and this callback is not a coroutine, so emission is
                // moved into scope. With DROP_OLDEST it never waits: if 64 are pending, the oldest
                // one is lost.
                scope.launch {
                    _localIceCandidates.emit(candidate)
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
                // Not handled
            }

            override fun onAddStream(stream: MediaStream) {
                // Not used - no media streams
            }

            override fun onRemoveStream(stream: MediaStream) {
                // Not used - no media streams
            }

            /**
             * Both peers can end up holding a channel: the local one made by createDataChannel()
             * and the one announced by the remote peer. Only the remote one is kept, and this side
             * switches to it.
             */
            override fun onDataChannel(channel: DataChannel) {
                // Remote peer created data channel (we're the answerer)
                // Close and dispose the previously-created local data channel before replacing it
                val oldChannel = dataChannel
                if (oldChannel != null) {
                    try {
                        // The observer reads the dataChannel field, so the old channel must stop
                        // reporting before it is closed. Otherwise its CLOSED transition would be
                        // handled as if it were the current channel.
                        oldChannel.unregisterObserver()
                        oldChannel.close()
                        oldChannel.dispose()
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "[$contactId] Error disposing local data channel", e)
                    }
                }
                channel.registerObserver(createDataChannelObserver())
                dataChannel = channel
                cachedDataChannelState = try {
                    channel.state()
                } catch (t: Throwable) {
                    DataChannel.State.CONNECTING
                }
            }

            override fun onRenegotiationNeeded() {
                // Not handled
            }

            override fun onAddTrack(
                receiver: RtpReceiver,
                streams: Array<out MediaStream>
            ) {
                // Not used - no media
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                // Overall connection state changed (Unified Plan)
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Not used - no media
            }
        }
    }

    /**
     * Create DataChannel observer for data events.
     */
    private fun createDataChannelObserver(): DataChannel.Observer {
        return object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
                // Buffer amount changed
            }

            override fun onStateChange() {
                // Reads the dataChannel field, not the channel that fired, so the state seen is
                // the current channel's. After close() has nulled the field this sees null and
                // keeps the cached CLOSED.
                val state = try { dataChannel?.state() } catch (t: Throwable) { null }
                if (state != null) cachedDataChannelState = state
                Log.i(TAG, "[$contactId] Data channel state changed: $state (isInitiator=$isInitiator)")

                when (state) {
                    DataChannel.State.OPEN -> {
                        Log.i(TAG, "[$contactId] Data channel OPEN")
                        scope.launch {
                            _dataChannelReady.emit(Unit)
                        }
                    }
                    DataChannel.State.CLOSED -> {
                        Log.w(TAG, "[$contactId] Data channel CLOSED")
                    }
                    null -> {
                        Log.w(TAG, "[$contactId] Data channel state is null")
                    }
                    else -> {}
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Convert ByteBuffer to ByteArray
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)

                // Emit through SharedFlow, starting on the callback thread to keep arrival order
                scope.launch(start = CoroutineStart.UNDISPATCHED) {
                    // With SUSPEND, a full 256-slot buffer makes the launched coroutine wait for
                    // the collector instead of dropping the message.
                    _dataChannelData.emit(
                        DataChannelMessage(
                            data = data,
                            isBinary = buffer.binary
                        )
                    )
                }
            }
        }
    }
}
