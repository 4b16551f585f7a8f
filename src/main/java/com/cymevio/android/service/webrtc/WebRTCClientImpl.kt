package com.cymevio.android.service.webrtc

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Implementation of WebRTCClient using Google's WebRTC library.
 * Handles P2P connection establishment, media streaming, and data channels.
 */
@Singleton
class WebRTCClientImpl @Inject constructor(
    private val factoryProvider: PeerConnectionFactoryProvider
) : WebRTCClient {

    companion object {
        private const val TAG = "WebRTCClientImpl"
        // Upper bound for closing the peer connection in close()
        private const val PC_CLOSE_TIMEOUT_MS = 5_000L
    }

    private var peerConnectionFactory: PeerConnectionFactory? = null
    @Volatile
    private var peerConnection: PeerConnection? = null
    @Volatile
    internal var dataChannel: DataChannel? = null

    // Media tracks
    @Volatile
    internal var localVideoTrackInternal: VideoTrack? = null
    @Volatile
    private var localAudioTrack: AudioTrack? = null
    @Volatile
    private var videoSource: VideoSource? = null
    @Volatile
    private var audioSource: AudioSource? = null

    // Video capture components
    @Volatile
    internal var videoCapturer: VideoCapturer? = null
    @Volatile
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    @Volatile
    private var eglBase: EglBase? = null

    // Application context captured at initialization
    @Volatile
    private var applicationContext: Context? = null

    // State flows
    internal val _connectionState = MutableStateFlow(RTCConnectionState.NEW)
    override val connectionState: StateFlow<RTCConnectionState> = _connectionState.asStateFlow()

    internal val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    override val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()

    internal val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    override val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()

    /**
     * With replay 0, 64 extra slots and DROP_OLDEST, emit never suspends. Items emitted while
     * nobody collects are lost, and a collector more than 64 items behind loses the oldest first.
     * The data and ICE candidate flows below behave the same way.
     */
    internal val _dataChannelMessages = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val dataChannelMessages: SharedFlow<String> = _dataChannelMessages.asSharedFlow()

    // Raw data received over the DataChannel
    internal val _dataChannelData = MutableSharedFlow<DataChannelMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val dataChannelData: SharedFlow<DataChannelMessage> = _dataChannelData.asSharedFlow()

    internal val _localIceCandidates = MutableSharedFlow<IceCandidate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val localIceCandidates: SharedFlow<IceCandidate> = _localIceCandidates.asSharedFlow()

    // Data channel state flow for connection state detection
    internal val _dataChannelState = MutableStateFlow<DataChannel.State?>(null)
    override val dataChannelState: StateFlow<DataChannel.State?> = _dataChannelState.asStateFlow()

    // Whether the camera is currently capturing
    internal val isCapturing = AtomicBoolean(false)

    // Single-threaded dispatcher that serializes all WebRTC work
    private val webrtcDispatcher = Dispatchers.IO.limitedParallelism(1)
    // var so it can be recreated after close() cancels it
    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + webrtcDispatcher)
    @Volatile
    private var isInitialized = false
    // True while close() is releasing resources; initialize() refuses to run meanwhile.
    @Volatile
    private var isClosingInProgress = false
    // Connection state before the latest ICE state change
    @Volatile
    internal var previousConnectionState: RTCConnectionState = RTCConnectionState.NEW
    // True for answerer peers; on their first ICE CONNECTED the video encoder is kickstarted.
    @Volatile
    internal var isAnswererMode = false

    // Pending ICE candidates - buffered until remote description is set
    // This prevents "remote description is null" error when remote ICE candidates
    // arrive before setRemoteDescription() is called.
    // Only accessed on webrtcDispatcher.
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    @Volatile
    private var isRemoteDescriptionSet = false

    // Callback for ICE-level connection failure reporting
    @Volatile
    private var iceConnectionCallback: WebRTCClient.IceConnectionCallback? = null
    // Track whether we've seen a non-connected state to avoid firing
    // onIceConnectionRestored when ICE stays CONNECTED continuously.
    @Volatile
    private var wasDisconnectedSinceLastConnected = false

    /**
     * This runs on webrtcDispatcher. While already initialized, a call returns at once and ignores
     * the new arguments, so close() must come first. If the provider yields no factory, the method
     * returns without setting isInitialized and can be called again.
     */
    override suspend fun initialize(context: Context, isAnswerer: Boolean, hasVideo: Boolean, relayOnly: Boolean) = withContext(webrtcDispatcher) {
        // Refuse to build a new peer connection while a previous close() is still running.
        if (isClosingInProgress) {
            throw WebRTCException("Cannot initialize: a previous close() is still in progress")
        }

        if (isInitialized) {
            return@withContext
        }

        this@WebRTCClientImpl.applicationContext = context.applicationContext
        _connectionState.value = RTCConnectionState.NEW

        // The factory and EGL context are owned by the provider.
        peerConnectionFactory = factoryProvider.getFactory()
        eglBase = factoryProvider.getEglBase()

        // close() does not release the provider's factory or EglBase; it only drops these
        // references.
        val factory = peerConnectionFactory ?: run {
            Log.e(TAG, "initialize: PeerConnectionFactory is null after provider init")
            return@withContext
        }

        createAudioConstraints().let { constraints ->
            audioSource = factory.createAudioSource(constraints)
            localAudioTrack = factory.createAudioTrack("audio0", audioSource)
            // Make sure the microphone track is enabled.
            localAudioTrack?.setEnabled(true)
        }

        // Create video source but do NOT start capture yet.
        // Camera capture starts only when enableVideo(true) is called.
        videoSource = factory.createVideoSource(false)

        // Initialize the video capturer and surface texture helper
        initializeCameraCapturer(context.applicationContext)

        // The local video track starts disabled; enableVideo(true) enables it.
        localVideoTrackInternal = factory.createVideoTrack("video0", videoSource)
        localVideoTrackInternal?.setEnabled(false)
        // The local tracks must exist before createPeerConnection, which reads localAudioTrack and
        // localVideoTrackInternal when adding transceivers. isAnswererMode is set before the peer
        // connection exists, so the first ICE CONNECTED already sees it.
        isAnswererMode = isAnswerer

        // Only the offerer adds transceivers and the data channel up front.
        createPeerConnection(addTransceivers = !isAnswerer, hasVideo = hasVideo, relayOnly = relayOnly)

        isInitialized = true
    }

    /**
     * Reconfigures the active peer connection to route media through the TURN relay only
     * ([PeerConnection.IceTransportsType.RELAY]).
     *
     * Does nothing if no peer connection exists. The caller should trigger an ICE restart
     * afterwards for the change to take effect on the media path.
     */
    override suspend fun reconfigureAsRelayOnly() = withContext(webrtcDispatcher) {
        val pc = peerConnection ?: run {
            Log.w(TAG, "reconfigureAsRelayOnly: no active peer connection")
            return@withContext
        }

        val iceServers = mutableListOf<PeerConnection.IceServer>()
        for (url in WebRTCConstants.ICE_SERVERS) {
            iceServers.add(PeerConnection.IceServer.builder(url).createIceServer())
        }
        for (turnServer in WebRTCConstants.TURN_SERVERS) {
            iceServers.add(
                PeerConnection.IceServer.builder(turnServer.url)
                    .setUsername(turnServer.username)
                    .setPassword(turnServer.credential)
                    .createIceServer()
            )
        }

        // Keep these fields in step with createPeerConnection, so that iceTransportsType is the
        // only setting that changes on the switch.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            iceCandidatePoolSize = 1
            // Restrict ICE to TURN relay candidates.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
        }
        pc.setConfiguration(rtcConfig)
        Log.i(TAG, "Reconfigured peer connection to relay-only (ICE restart required for effect)")
    }

    override suspend fun close() = withContext(webrtcDispatcher) {
        // This does nothing before initialize(), and a second close() returns at once.
        if (!isInitialized) return@withContext
        isClosingInProgress = true

        try {
            _connectionState.value = RTCConnectionState.CLOSED

            // Buffered candidates belong to the old PeerConnection and are discarded.
            if (pendingIceCandidates.isNotEmpty()) {
                Log.w(TAG, "Dropping ${pendingIceCandidates.size} buffered ICE candidates on close")
            }
            isRemoteDescriptionSet = false
            pendingIceCandidates.clear()

            // Clear UI state
            _localVideoTrack.value = null
            _remoteVideoTrack.value = null
            // Resetting the id lets a remote track with the same id be exposed again in the next
            // session.
            remoteVideoTrackId = null

            // Clear data channel state before closing
            _dataChannelState.value = null

            // Close data channel
            dataChannel?.close()
            dataChannel?.dispose()
            dataChannel = null

            // Stop video capture and dispose the capturer
            isCapturing.set(false)
            // Stop capture first, then dispose capturer separately
            try {
                videoCapturer?.stopCapture()
            } catch (e: Exception) {
                Log.w(TAG, "Error stopping video capture", e)
            }
            videoCapturer?.dispose()
            videoCapturer = null
            surfaceTextureHelper?.dispose()
            surfaceTextureHelper = null

            // Close peer connection with a timeout to prevent an indefinite hang
            val pcToClose = peerConnection
            // The field is cleared before closing, so calls that read peerConnection during or
            // after shutdown see null.
            peerConnection = null

            var pcClosedOk = true
            if (pcToClose != null) {
                // If this block has not returned true within PC_CLOSE_TIMEOUT_MS (5 s), closed is
                // null. The tracks and sources below are then left undisposed, because the peer
                // connection may still hold them.
                val closeJob = CoroutineScope(Dispatchers.IO).async {
                    pcToClose.close()
                    pcToClose.dispose()
                    true
                }
                val closed = withTimeoutOrNull(PC_CLOSE_TIMEOUT_MS) { closeJob.await() }
                if (closed == null) {
                    Log.e(
                        TAG,
                        "peerConnection close/dispose timed out after " +
                            "${PC_CLOSE_TIMEOUT_MS}ms — leaking native media handles " +
                            "to avoid use-after-free"
                    )
                    // Do NOT dispose native objects when the PeerConnection may still
                    // reference them.
                    pcClosedOk = false
                }
            }

            // Only dispose native objects after PeerConnection has fully closed.
            if (pcClosedOk) {
                localVideoTrackInternal?.dispose()
                localAudioTrack?.dispose()
                videoSource?.dispose()
                audioSource?.dispose()
            }
            localVideoTrackInternal = null
            localAudioTrack = null
            videoSource = null
            audioSource = null

            // The factory is owned by PeerConnectionFactoryProvider; only drop the references.
            peerConnectionFactory = null
            eglBase = null

            // Reset connection tracking for the next session
            previousConnectionState = RTCConnectionState.NEW
            wasDisconnectedSinceLastConnected = false
            isAnswererMode = false

            // Cancelling the scope drops observer work still queued from the old peer connection.
            // A fresh scope is installed so that later enableVideo calls and the next session's
            // callbacks have a live scope.
            scope.cancel("WebRTCClient closed")
            scope = CoroutineScope(SupervisorJob() + webrtcDispatcher)
        } finally {
            // This runs even if a release step throws, so a failed close() never leaves
            // initialize() refusing with isClosingInProgress.
            isInitialized = false
            isClosingInProgress = false
        }
    }

    override suspend fun createOffer(): SessionDescription {
        return withContext(webrtcDispatcher) {
            suspendCancellableCoroutine { continuation ->
                val pc = peerConnection ?: run {
                    continuation.resumeWithException(
                        WebRTCException("PeerConnection not initialized")
                    )
                    return@suspendCancellableCoroutine
                }

                val constraints = createOfferConstraints()

                pc.createOffer(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {
                        if (sdp != null) {
                            // Add video bitrate hints to the SDP before applying it locally.
                            val munged = applyBitrateHintsToSdp(sdp)
                            pc.setLocalDescription(object : SdpObserver {
                                override fun onSetSuccess() {
                                    continuation.resume(munged)
                                }
                                override fun onSetFailure(error: String?) {
                                    continuation.resumeWithException(
                                        WebRTCException("Failed to set local description: $error")
                                    )
                                }
                                override fun onCreateSuccess(sdp: SessionDescription?) {}
                                override fun onCreateFailure(error: String?) {}
                            }, munged)
                        }
                    }

                    override fun onCreateFailure(error: String?) {
                        continuation.resumeWithException(
                            WebRTCException("Failed to create offer: $error")
                        )
                    }

                    override fun onSetSuccess() {}
                    override fun onSetFailure(error: String?) {}
                }, constraints)
            }
        }
    }

    /**
     * The steps run in this order. The remote offer is applied first, which also flushes buffered
     * candidates. A video transceiver is added if needed, and only then is the answer created, so
     * the answer includes that transceiver.
     */
    override suspend fun createAnswer(remoteSdp: SessionDescription, hasVideo: Boolean): SessionDescription {
        setRemoteDescription(remoteSdp)

        // When answering with video and the peer connection has no video transceiver
        // yet, add one now that the remote description is set.
        withContext(webrtcDispatcher) {
            if (hasVideo) {
                addVideoTransceiverIfNeeded()
            }
        }

        return suspendCancellableCoroutine { continuation ->
            val pc = peerConnection ?: run {
                continuation.resumeWithException(
                    WebRTCException("PeerConnection not initialized")
                )
                return@suspendCancellableCoroutine
            }

            val constraints = createAnswerConstraints()

            pc.createAnswer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    if (sdp != null) {
                        // Set local description first, then explicitly attach
                        // the local tracks to the transceivers.
                        // Add video bitrate hints to the SDP before applying it locally.
                        val munged = applyBitrateHintsToSdp(sdp)
                        pc.setLocalDescription(object : SdpObserver {
                            override fun onSetSuccess() {
                                // This passes hasVideo. Video transceivers whose sender has no
                                // track get the local video track when hasVideo is true, and are
                                // set RECV_ONLY otherwise. Those that already carry a track, such
                                // as one added by addVideoTransceiverIfNeeded, keep their direction.
                                attachLocalTracksToTransceivers(hasVideo)
                                continuation.resume(munged)
                            }
                            override fun onSetFailure(error: String?) {
                                continuation.resumeWithException(
                                    WebRTCException("Failed to set local description: $error")
                                )
                            }
                            override fun onCreateSuccess(sdp: SessionDescription?) {}
                            override fun onCreateFailure(error: String?) {}
                        }, munged)
                    }
                }

                override fun onCreateFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to create answer: $error")
                    )
                }

                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }
    }

    override suspend fun setRemoteDescription(sdp: SessionDescription) = withContext(webrtcDispatcher) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val pc = peerConnection ?: run {
                continuation.resumeWithException(
                    WebRTCException("PeerConnection not initialized")
                )
                return@suspendCancellableCoroutine
            }

            pc.setRemoteDescription(object : SdpObserver {
                override fun onSetSuccess() {
                    continuation.resume(Unit)
                }
                override fun onSetFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to set remote description: $error")
                    )
                }
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                override fun onCreateFailure(error: String?) {}
            }, sdp)
        }

        // Fix the direction of any transceiver with an enabled sender track
        // that ended up RECV_ONLY.
        peerConnection?.let { ensureTransceiverDirections(it) }

        // Once the suspension above resumes from the native callback, execution is back on
        // webrtcDispatcher, so this flag and the flush below stay on the single lane. The flag is
        // set only after the remote description succeeds. On failure the exception propagates and
        // the candidates stay buffered.
        isRemoteDescriptionSet = true

        // Flush any pending ICE candidates that arrived before remote description
        flushPendingIceCandidates()
    }

    override suspend fun addIceCandidate(candidate: IceCandidate) = withContext(webrtcDispatcher) {
        // Buffer ICE candidates until the remote description is set;
        // they are flushed in setRemoteDescription().
        if (!isRemoteDescriptionSet) {
            // Candidates that arrive before setRemoteDescription succeeds are kept in arrival
            // order, with no size limit, and applied by flushPendingIceCandidates. close() drops
            // them.
            pendingIceCandidates.add(candidate)
            return@withContext
        }

        val pc = peerConnection ?: throw WebRTCException("PeerConnection not initialized")

        val worked = pc.addIceCandidate(candidate)

        if (!worked) {
            Log.w(TAG, "Failed to add ICE candidate")
        }
    }

    // Id of the remote video track currently exposed through remoteVideoTrack
    @Volatile
    internal var remoteVideoTrackId: String? = null

    /**
     * This returns before the track change takes effect. Capture start and stop run on the
     * caller's thread, while the track enable and the localVideoTrack update are posted to scope.
     * With compareAndSet, repeated calls with the same value start or stop capture only once. A
     * failed start resets isCapturing so a later call can retry.
     */
    override fun enableVideo(enabled: Boolean) {
        Log.i(TAG, "enableVideo($enabled)")
        if (enabled) {
            // Only start capture if not already capturing.
            if (isCapturing.compareAndSet(false, true)) {
                val capturer = videoCapturer
                if (capturer != null) {
                    try {
                        // Capture is requested at 1280x720 and 30 fps. enableVideoSync uses the
                        // same values.
                        capturer.startCapture(WebRTCConstants.VIDEO_WIDTH_MAX, WebRTCConstants.VIDEO_HEIGHT_MAX, WebRTCConstants.VIDEO_FPS_MAX)
                    } catch (e: Exception) {
                        isCapturing.set(false)
                        Log.e(TAG, "enableVideo: startCapture failed", e)
                    }
                } else {
                    // Camera unavailable (emulator) -- reset flag
                    isCapturing.set(false)
                    Log.w(TAG, "enableVideo: no camera capturer available")
                }
            }
        } else {
            // Stop capture to release camera hardware
            if (isCapturing.compareAndSet(true, false)) {
                try {
                    videoCapturer?.stopCapture()
                } catch (e: Exception) {
                    Log.w(TAG, "enableVideo: stopCapture failed", e)
                }
            }
        }
        // Also enable/disable the video track reference for local preview rendering
        scope.launch {
            val track = localVideoTrackInternal
            track?.setEnabled(enabled)
            _localVideoTrack.value = if (enabled) track else null
        }
    }

    /**
     * This does the same work as enableVideo, but on webrtcDispatcher, and the track state is
     * applied before the call returns.
     */
    override suspend fun enableVideoSync(enabled: Boolean) = withContext(webrtcDispatcher) {
        // Manage camera capture, then apply the track state on the WebRTC dispatcher
        if (enabled) {
            if (isCapturing.compareAndSet(false, true)) {
                try {
                    videoCapturer?.startCapture(WebRTCConstants.VIDEO_WIDTH_MAX, WebRTCConstants.VIDEO_HEIGHT_MAX, WebRTCConstants.VIDEO_FPS_MAX)
                } catch (e: Exception) {
                    isCapturing.set(false)
                    Log.e(TAG, "enableVideoSync: startCapture failed", e)
                }
            }
        } else if (isCapturing.compareAndSet(true, false)) {
            try {
                videoCapturer?.stopCapture()
            } catch (e: Exception) {
                Log.w(TAG, "enableVideoSync: stopCapture failed", e)
            }
        }
        val track = localVideoTrackInternal
        track?.setEnabled(enabled)
        _localVideoTrack.value = if (enabled) track else null
    }

    override fun enableAudio(enabled: Boolean) {
        localAudioTrack?.setEnabled(enabled)
    }

    /**
     * Only a Camera2Capturer can switch here. With no camera, the call does nothing.
     */
    override fun switchCamera() {
        (videoCapturer as? Camera2Capturer)?.switchCamera(null)
    }

    /**
     * Sends a string message over the WebRTC DataChannel as UTF-8 text.
     */
    @Throws(WebRTCException::class)
    override fun sendDataChannelMessage(message: String) {
        // The channel is the one created locally on the offerer, or the one received in
        // onDataChannel on the answerer.
        val dc = dataChannel ?: throw WebRTCException("Data channel not initialized")
        try {
            if (dc.state() != DataChannel.State.OPEN) {
                throw WebRTCException("Data channel is not open")
            }

            // The buffer is sent as non-binary, so the receiving onMessage sees binary = false and
            // decodes it as UTF-8 text.
            val buffer = ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8))
            val rtcBuffer = DataChannel.Buffer(buffer, false)
            val sent = dc.send(rtcBuffer)
            if (!sent) {
                throw WebRTCException("Failed to send data channel message")
            }
        } catch (e: WebRTCException) {
            // Re-throw our own WebRTCExceptions as-is
            throw e
        } catch (e: Exception) {
            // Catch IllegalStateException and other native errors when closing
            throw WebRTCException("Data channel send failed (channel may have been closed)", e)
        }
    }

    /**
     * Failures other than cancellation are logged and returned as null, whereas createOffer
     * throws. The SDP is applied and returned without applyBitrateHintsToSdp.
     */
    override suspend fun createRenegotiationOffer(): SessionDescription? {
        return try {
            withContext(webrtcDispatcher) {
                suspendCancellableCoroutine { continuation ->
                    val pc = peerConnection ?: run {
                        continuation.resumeWithException(
                            WebRTCException("PeerConnection not initialized")
                        )
                        return@suspendCancellableCoroutine
                    }

                    val constraints = createRenegotiationOfferConstraints()

                    pc.createOffer(object : SdpObserver {
                        override fun onCreateSuccess(sdp: SessionDescription?) {
                            if (sdp != null) {
                                // Set local description, then explicitly attach
                                // the local tracks to the transceivers.
                                pc.setLocalDescription(object : SdpObserver {
                                    override fun onSetSuccess() {
                                        attachLocalTracksToTransceivers()
                                        continuation.resume(sdp)
                                    }
                                    override fun onSetFailure(error: String?) {
                                        continuation.resumeWithException(
                                            WebRTCException("Failed to set local description: $error")
                                        )
                                    }
                                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                                    override fun onCreateFailure(error: String?) {}
                                }, sdp)
                            }
                        }

                        override fun onCreateFailure(error: String?) {
                            continuation.resumeWithException(
                                WebRTCException("Failed to create renegotiation offer: $error")
                            )
                        }

                        override fun onSetSuccess() {}
                        override fun onSetFailure(error: String?) {}
                    }, constraints)
                }
            }
        } catch (e: CancellationException) {
            // Re-throw scope cancellation so structured concurrency is preserved
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create renegotiation offer", e)
            null
        }
    }

    override suspend fun rollbackLocalDescription() = withContext(webrtcDispatcher) {
        val pc = peerConnection ?: return@withContext
        // Only a pending local offer is rolled back; in any other signaling state this does
        // nothing. A rejected rollback is logged, and the call still returns normally.
        if (pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            Log.i(TAG, "Rolling back local description to stable state")
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            continuation.resume(Unit)
                        }
                        override fun onSetFailure(error: String?) {
                            Log.e(TAG, "Rollback failed: $error")
                            continuation.resume(Unit) // non-fatal
                        }
                        override fun onCreateSuccess(sdp: SessionDescription?) {}
                        override fun onCreateFailure(error: String?) {}
                    }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Rollback failed", e)
            }
        }
    }

    override suspend fun hasLocalOffer(): Boolean = withContext(webrtcDispatcher) {
        peerConnection?.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER
    }

    // ---- Renegotiation helpers ----

    override fun checkAndExposeReceiverTracks() {
        // Scan transceiver receivers for an enabled remote video track and expose it,
        // in case onTrack()/onAddTrack() did not report it.
        scope.launch {
            val pc = peerConnection ?: run {
                Log.w(TAG, "checkAndExposeReceiverTracks: peerConnection is null")
                return@launch
            }
            val transceivers = pc.transceivers ?: return@launch
            // Each enabled remote video track with a new id is published in turn. With several
            // such tracks, remoteVideoTrack ends up holding the last one in transceiver order.
            for (transceiver in transceivers) {
                val receiver = transceiver.receiver ?: continue
                val track = receiver.track()
                if (track is VideoTrack && track.enabled()) {
                    val trackId = track.id()
                    if (remoteVideoTrackId != trackId) {
                        remoteVideoTrackId = trackId
                        _remoteVideoTrack.value = track
                    }
                }
            }
        }
    }

    internal fun updateVideoTransceiverDirection(direction: RtpTransceiver.RtpTransceiverDirection) {
        val pc = peerConnection ?: return
        val transceivers = pc.transceivers ?: return
        // Every video transceiver gets the direction, not only the first one.
        for (transceiver in transceivers) {
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                if (transceiver.direction != direction) {
                    transceiver.direction = direction
                }
            }
        }
    }

    /**
     * Adds a SEND_RECV video transceiver carrying the local video track when the
     * peer connection has none yet (audio → video upgrade).
     */
    internal fun addVideoTransceiverIfNeeded() {
        val pc = peerConnection ?: return
        val track = localVideoTrackInternal ?: return
        // A null transceiver list counts as having no video transceiver, so a new one is added in
        // that case.
        val hasVideoTransceiver = pc.transceivers?.any {
            it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        } ?: false
        if (!hasVideoTransceiver) {
            Log.i(TAG, "addVideoTransceiverIfNeeded: adding video transceiver with track (audio→video upgrade)")
            pc.addTransceiver(
                track,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            )
        }
    }

    /**
     * Attaches the local video track to every video sender that has no track.
     */
    internal fun ensureVideoTrackOnSender() {
        val pc = peerConnection ?: return
        val track = localVideoTrackInternal ?: return
        val transceivers = pc.transceivers ?: return
        for (transceiver in transceivers) {
            if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                val sender = transceiver.sender
                // Senders that already carry a track keep it and are not replaced.
                if (sender != null && sender.track() == null) {
                    Log.i(TAG, "ensureVideoTrackOnSender: attaching video track to sender")
                    sender.setTrack(track, false)
                }
            }
        }
    }

    // ---- Private helpers ----

    private fun flushPendingIceCandidates() {
        if (pendingIceCandidates.isEmpty()) return

        // Without a peer connection the buffered candidates are discarded rather than kept for a
        // later one.
        val pc = peerConnection ?: run {
            Log.w(TAG, "Cannot flush ICE candidates - no peer connection")
            pendingIceCandidates.clear()
            return
        }

        // Each buffered candidate is tried once. A rejected one is logged and skipped, and the
        // list is emptied either way.
        for (candidate in pendingIceCandidates) {
            val worked = pc.addIceCandidate(candidate)

            if (!worked) {
                Log.w(TAG, "Failed to add buffered ICE candidate: ${candidate.sdpMid}")
            }
        }
        pendingIceCandidates.clear()
    }

    /**
     * After setRemoteDescription, any transceiver whose sender has an enabled track
     * but whose direction is RECV_ONLY is switched to SEND_RECV.
     */
    private fun ensureTransceiverDirections(pc: PeerConnection) {
        @Suppress("DEPRECATION")
        val transceivers = pc.transceivers ?: return
        for (i in transceivers.indices) {
            val transceiver = transceivers[i]
            val sender = transceiver.sender ?: continue
            val track = sender.track() ?: continue
            // Only RECV_ONLY is changed. SEND_ONLY, INACTIVE and SEND_RECV keep their direction,
            // and transceivers whose sender track is disabled are skipped.
            if (track.enabled() && transceiver.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
                val kind = track.kind() ?: transceiver.mediaType?.name?.lowercase(Locale.ROOT)
                Log.w(TAG, "Transceiver[$i] ($kind) has enabled track but is RECV_ONLY -- setting to SEND_RECV")
                transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            }
        }
    }

    /**
     * Explicitly attaches the local audio track (and, when [hasVideo] is true, the
     * local video track) to transceivers whose sender has no track yet. Called after
     * `setLocalDescription`.
     */
    internal fun attachLocalTracksToTransceivers(hasVideo: Boolean = false) {
        val pc = peerConnection ?: return
        val transceivers = pc.transceivers ?: return

        var audioAttached = false
        var videoAttached = false
        // Only the first trackless audio transceiver and the first trackless video transceiver get
        // the local track. Once any transceiver of a kind has a track, later empty ones of that
        // kind are left alone. Example: for [audio with track, audio without], the second one is
        // untouched.
        for (transceiver in transceivers) {
            val sender = transceiver.sender
            val track = sender?.track()
            val mediaType = transceiver.mediaType
            if (track != null) {
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) audioAttached = true
                if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) videoAttached = true
            } else if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && !audioAttached) {
                val audioTrack = localAudioTrack
                if (audioTrack != null && sender != null) {
                    sender.setTrack(audioTrack, false)
                    transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    audioAttached = true
                }
            } else if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !videoAttached) {
                val videoTrack = localVideoTrackInternal
                // Only send video when hasVideo is true; otherwise keep the
                // transceiver receive-only.
                if (videoTrack != null && hasVideo) {
                    if (sender != null) {
                        transceiver.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        sender.setTrack(videoTrack, false)
                        videoAttached = true
                    }
                } else {
                    // This branch also counts as attached, so no warning is logged for a video
                    // transceiver that is meant to be receive-only.
                    transceiver.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    videoAttached = true
                }
            }
        }

        if (!audioAttached) Log.w(TAG, "attachLocalTracks: No audio transceiver found to attach local track!")
        if (!videoAttached) Log.w(TAG, "attachLocalTracks: No video transceiver found to attach local track!")
    }

    private fun createPeerConnection(
        addTransceivers: Boolean = true,
        hasVideo: Boolean = false,
        relayOnly: Boolean = false
    ) {
        val factory = peerConnectionFactory ?: return

        val iceServers = mutableListOf<PeerConnection.IceServer>()

        // Add STUN servers
        WebRTCConstants.ICE_SERVERS.forEach { url ->
            iceServers.add(
                PeerConnection.IceServer.builder(url).createIceServer()
            )
        }

        // Add TURN servers for NAT traversal
        WebRTCConstants.TURN_SERVERS.forEach { turnServer ->
            iceServers.add(
                PeerConnection.IceServer.builder(turnServer.url)
                    .setUsername(turnServer.username)
                    .setPassword(turnServer.credential)
                    .createIceServer()
            )
        }

        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Keep gathering candidates after the initial gathering
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // Use bundled media for better performance
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            // Enable RTCP multiplexing
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Configure TCP candidate policy
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            // Pre-gather a small ICE candidate pool
            iceCandidatePoolSize = 1
            // Restrict ICE to TURN relay candidates when requested
            if (relayOnly) {
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
                Log.i(TAG, "Relay-only mode enabled — ICE transport restricted to TURN relay")
            }
        }

        peerConnection = factory.createPeerConnection(
            rtcConfig,
            createPeerConnectionObserver()
        )

        // Bitrate bounds: 100 kbps min, 1 Mbps start, 2.5 Mbps max.
        peerConnection?.setBitrate(100_000, 1_000_000, 2_500_000)

        // Create transceivers and the data channel only when requested (offerer side).
        // The answerer side gets matching transceivers from setRemoteDescription().
        if (addTransceivers) {
            // The offerer always adds an audio transceiver, even for video calls. The answerer
            // instead gets its transceivers from the remote offer.
            peerConnection?.addTransceiver(
                localAudioTrack,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            )
            // Only create a video transceiver when the call needs video.
            val track = localVideoTrackInternal
            if (track != null && hasVideo) {
                peerConnection?.addTransceiver(
                    track,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                )
            }

            // Create data channel for messaging
            val dataChannelInit = DataChannel.Init().apply {
                ordered = true // Keep ordered for message sequence
                negotiated = false // Receiver listens for incoming channel, initiator creates it
            }
            // negotiated = false means the channel is announced in-band. The remote side receives
            // it through onDataChannel instead of creating its own.
            dataChannel = peerConnection?.createDataChannel("messaging", dataChannelInit)
            dataChannel?.registerObserver(createDataChannelObserver())
        }
    }

    /**
     * Initializes the camera capturer for video capture.
     * This is called once during initialize() and reused for enable/disable operations.
     *
     * Does NOT call startCapture() — capture starts only when enableVideo(true) is called.
     */
    private fun initializeCameraCapturer(context: Context) {
        if (videoCapturer != null) return // Already initialized

        // videoSource has to be created before this call. Without it no capturer is set up, and
        // enableVideo later finds no camera.
        val source = videoSource ?: run {
            Log.e(TAG, "initializeCameraCapturer: videoSource is null")
            return
        }
        val enumerator = Camera2Enumerator(context)
        val capturer = createCameraCapturer(enumerator)
        if (capturer == null) {
            Log.w(TAG, "initializeCameraCapturer: no camera available (emulator or no camera device)")
            return
        }
        videoCapturer = capturer

        val eglContext = eglBase?.eglBaseContext ?: run {
            Log.e(TAG, "initializeCameraCapturer: eglBase is null")
            return
        }
        surfaceTextureHelper = SurfaceTextureHelper.create(
            "CaptureThread",
            eglContext
        )

        // Wire capturer to the video source.
        // NOTE: startCapture is intentionally called by enableVideo(true).
        videoCapturer?.initialize(
            surfaceTextureHelper,
            context,
            source.capturerObserver
        )
    }

    private fun createCameraCapturer(enumerator: CameraEnumerator): VideoCapturer? {
        // Front-facing devices are tried first, then back-facing ones. A device whose capturer
        // cannot be created is skipped, and null means no usable camera.
        enumerator.deviceNames.filter { enumerator.isFrontFacing(it) }.forEach { deviceName ->
            enumerator.createCapturer(deviceName, null)?.let { return it }
        }
        enumerator.deviceNames.filter { enumerator.isBackFacing(it) }.forEach { deviceName ->
            enumerator.createCapturer(deviceName, null)?.let { return it }
        }
        return null
    }

    private fun createAudioConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("echoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("autoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("noiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("highpassFilter", "true"))
        }
    }

    /**
     * Returns a copy of a locally created [sdp] with video bitrate hints applied by
     * [SdpVideoBitrateHints], before it is passed to setLocalDescription and sent
     * to the remote peer.
     */
    internal fun applyBitrateHintsToSdp(sdp: SessionDescription): SessionDescription {
        // The copy keeps the original type; only the description text changes.
        val munged = SdpVideoBitrateHints.apply(sdp.description)
        return SessionDescription(sdp.type, munged)
    }

    private fun createOfferConstraints(): MediaConstraints {
        // Transceivers are already added in createPeerConnection(), so we don't need OfferToReceive flags
        return MediaConstraints()
    }

    private fun createRenegotiationOfferConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
    }

    private fun createAnswerConstraints(): MediaConstraints {
        // Offer to receive audio and video streams
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
    }

    private fun createPeerConnectionObserver(): PeerConnection.Observer {
        return object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                val newState = when (state) {
                    PeerConnection.IceConnectionState.NEW -> RTCConnectionState.NEW
                    PeerConnection.IceConnectionState.CHECKING -> RTCConnectionState.CONNECTING
                    PeerConnection.IceConnectionState.CONNECTED -> RTCConnectionState.CONNECTED
                    PeerConnection.IceConnectionState.COMPLETED -> RTCConnectionState.CONNECTED
                    PeerConnection.IceConnectionState.DISCONNECTED -> RTCConnectionState.DISCONNECTED
                    PeerConnection.IceConnectionState.FAILED -> RTCConnectionState.FAILED
                    PeerConnection.IceConnectionState.CLOSED -> RTCConnectionState.CLOSED
                }
                // The observer runs on a WebRTC native thread, and launching on scope moves the
                // state write onto webrtcDispatcher. previousConnectionState is written only after
                // handleIceConnectionStateChange, so the handler still sees the state from before
                // this change. ICE COMPLETED also maps to CONNECTED, so the handler can see
                // CONNECTED twice in a row.
                scope.launch {
                    _connectionState.value = newState
                    handleIceConnectionStateChange(newState)
                    previousConnectionState = newState
                }
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
            }

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                scope.launch {
                    _localIceCandidates.emit(candidate)
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
            }

            override fun onAddStream(stream: MediaStream) {
                // Plan B callback; remote tracks are exposed via onTrack/onAddTrack.
            }

            override fun onRemoveStream(stream: MediaStream) {
            }

            override fun onDataChannel(dc: DataChannel) {
                scope.launch {
                    // On the answerer side the remote-created channel replaces the field, so
                    // sendDataChannelMessage and onStateChange use it. Its current state is
                    // published right away, so dataChannelState is not left null until the next
                    // state change.
                    dataChannel = dc
                    dc.registerObserver(createDataChannelObserver())
                    _dataChannelState.value = dc.state()
                }
            }

            override fun onRenegotiationNeeded() {
            }

            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                // Complement to onTrack; some implementations fire onAddTrack without onTrack.
                val otherTrack = receiver.track()
                if (otherTrack is VideoTrack) {
                    val trackId = otherTrack.id()
                    scope.launch {
                        // Because of the id check on the dispatcher, a track reported by both
                        // onTrack and onAddTrack is published only once.
                        if (remoteVideoTrackId != trackId) {
                            remoteVideoTrackId = trackId
                            _remoteVideoTrack.value = otherTrack
                        }
                    }
                }
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Expose the remote video track through remoteVideoTrack.
                val track = transceiver.receiver?.track() ?: return
                if (track is VideoTrack) {
                    val trackId = track.id()
                    scope.launch {
                        if (remoteVideoTrackId != trackId) {
                            remoteVideoTrackId = trackId
                            _remoteVideoTrack.value = track
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the observer registered on both the locally created data channel
     * and the one opened by the remote peer.
     */
    internal fun createDataChannelObserver(): DataChannel.Observer {
        return object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {
            }

            override fun onStateChange() {
                // The state is read synchronously, before the launch, so the published value is
                // the one seen at callback time.
                val dc = dataChannel
                // close() (or a hang-up) may dispose the channel meanwhile; a disposed channel
                // throws from state() on this webrtc thread, so it reads as null instead.
                val newState = runCatching { dc?.state() }.getOrNull()
                scope.launch {
                    _dataChannelState.value = newState
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // The bytes are copied here, on the callback thread, so the launched coroutine
                // never reads buffer.data after onMessage has returned. buffer.binary chooses the
                // flow: binary frames go to dataChannelData, and text frames are decoded as UTF-8
                // into dataChannelMessages.
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)
                // Emitted starting on the callback thread to keep arrival order
                scope.launch(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
                    if (buffer.binary) {
                        _dataChannelData.emit(DataChannelMessage(data, isBinary = true))
                    } else {
                        _dataChannelMessages.emit(String(data, Charsets.UTF_8))
                    }
                }
            }
        }
    }

    /**
     * Gets the current WebRTC connection statistics.
     *
     * Wraps the callback-based getStats() call via suspendCancellableCoroutine.
     *
     * @return The RTC stats report, or null if the peer connection is not initialized.
     */
    override suspend fun getStats(): RTCStatsReport? {
        return withContext(webrtcDispatcher) {
            // Returns null only when there is no peer connection. Otherwise it suspends until the
            // stats callback delivers a report.
            val pc = peerConnection ?: return@withContext null
            suspendCancellableCoroutine { continuation ->
                val callback = object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport) {
                        continuation.resume(report)
                    }
                }
                pc.getStats(callback)
            }
        }
    }

    override suspend fun createIceRestartOffer(): SessionDescription = withContext(webrtcDispatcher) {
        suspendCancellableCoroutine { continuation ->
            val pc = peerConnection ?: run {
                continuation.resumeWithException(
                    WebRTCException("PeerConnection not initialized")
                )
                return@suspendCancellableCoroutine
            }

            // The IceRestart constraint makes the offer carry fresh ICE credentials, so both sides
            // gather and check candidates again.
            val constraints = createIceRestartOfferConstraints()

            pc.createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {
                    if (sdp != null) {
                        pc.setLocalDescription(object : SdpObserver {
                            override fun onSetSuccess() { continuation.resume(sdp) }
                            override fun onSetFailure(error: String?) {
                                continuation.resumeWithException(
                                    WebRTCException("Failed to set local description: $error")
                                )
                            }
                            override fun onCreateSuccess(sdp: SessionDescription?) {}
                            override fun onCreateFailure(error: String?) {}
                        }, sdp)
                    }
                }

                override fun onCreateFailure(error: String?) {
                    continuation.resumeWithException(
                        WebRTCException("Failed to create ICE restart offer: $error")
                    )
                }

                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, constraints)
        }
    }

    override fun setIceConnectionCallback(callback: WebRTCClient.IceConnectionCallback?) {
        this.iceConnectionCallback = callback
    }

    /**
     * Configures RTP encoding parameters on the video sender (balanced degradation,
     * 2 Mbps max bitrate). Retries once on failure.
     */
    override fun applyVideoEncoderConstraints() {
        scope.launch {
            val pc = peerConnection ?: return@launch
            val transceiver = pc.transceivers?.find { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
            val sender = transceiver?.sender ?: return@launch
            // applyEncoderParams returns false when the sender has no parameters or setParameters
            // rejects them. One retry follows, and a second failure goes unreported.
            if (!applyEncoderParams(sender)) {
                // Retry once
                applyEncoderParams(sender)
            }
        }
    }

    /**
     * Sets balanced degradation and a 2 Mbps max bitrate on every encoding of [sender].
     */
    private fun applyEncoderParams(sender: RtpSender): Boolean {
        val parameters = sender.parameters ?: return false
            parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            for (encoding in parameters.encodings) {
                // 2 Mbps per encoding, below the 2.5 Mbps maximum passed to setBitrate in
                // createPeerConnection.
                encoding.maxBitrateBps = 2_000_000
            }
            return sender.setParameters(parameters)
    }

    private fun createIceRestartOfferConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
    }

    /** Reacts to ICE connection state changes: kickstarts the encoder for answerers and
     *  reports ICE loss/restoration to the [WebRTCClient.IceConnectionCallback]. */
    internal fun handleIceConnectionStateChange(newState: RTCConnectionState) {
        when (newState) {
            RTCConnectionState.CONNECTED -> {
                // Answerer peers kickstart the video encoder on the first CONNECTED;
                // skipped after a disconnect, when the track is already active.
                if (isAnswererMode && !wasDisconnectedSinceLastConnected) {
                    kickstartVideoEncoder()
                }
                val cb = iceConnectionCallback
                // Only fire onIceConnectionRestored on an actual transition from
                // a non-connected state.
                if (cb != null && wasDisconnectedSinceLastConnected) {
                    Log.i(TAG, "ICE connection restored")
                    cb.onIceConnectionRestored()
                }
                wasDisconnectedSinceLastConnected = false
            }
            // Example: CONNECTED then DISCONNECTED fires onIceConnectionFailed once. A following
            // FAILED does not fire it again, because the previous state is then DISCONNECTED. The
            // next CONNECTED fires onIceConnectionRestored and clears the flag.
            RTCConnectionState.FAILED, RTCConnectionState.DISCONNECTED -> {
                // Mark that we were disconnected since the last CONNECTED.
                wasDisconnectedSinceLastConnected = true
                val cb = iceConnectionCallback
                // Fire the callback only if the connection was previously CONNECTED.
                if (cb != null && previousConnectionState == RTCConnectionState.CONNECTED) {
                    Log.i(TAG, "ICE connection lost ($newState), triggering restart")
                    cb.onIceConnectionFailed(newState)
                }
            }
            else -> { /* no-op for other states */ }
        }
    }

    /**
     * Restarts the local video encoder by toggling the local video track off and on.
     * Only acts when the track is enabled and the video transceiver is SEND_RECV.
     * Called from the ICE CONNECTED transition for answerer peers.
     */
    private fun kickstartVideoEncoder() {
        val track = localVideoTrackInternal ?: return
        if (!track.enabled()) return                      // don't encode video the user hasn't enabled
        val pc = peerConnection ?: return
        val transceiver = pc.transceivers?.find {
            it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        } ?: return
        if (transceiver.direction != RtpTransceiver.RtpTransceiverDirection.SEND_RECV) return
        // Turning the track off and on again restarts the frame flow to the encoder. It runs only
        // when the track is enabled and the first video transceiver is SEND_RECV.
        track.setEnabled(false)
        track.setEnabled(true)
    }
}
