/*
 * Maintains one signaling WebSocket for a single peer id and server URL. It decodes server frames
 * into PeerJSServerMessage values on incomingMessages and writes offer, answer, candidate, relay,
 * call-control and heartbeat frames. connect builds a fresh coroutine scope and opens the socket
 * through connectWebSocket, which suspends until the server's OPEN, a failure or a timeout. It
 * then starts three watchers that re-drive attemptReconnection: on network changes, a minute after
 * FAILED, and while RECONNECTING stalls. Shared volatile state is guarded by connectionMutex for
 * connection decisions and by sendMutex for frame writes, and webSocketGeneration is bumped
 * whenever a socket is abandoned so callbacks from older sockets are dropped.
 */
package com.cymevio.android.data.remote.signaling

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.signaling.CandidatePayload
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSClientMessage
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSPayload
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.domain.signaling.SdpPayload
import com.cymevio.android.domain.signaling.SignalingException
import com.cymevio.android.util.JitterClock
import com.cymevio.android.util.NetworkStatusProvider
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Full implementation of PeerJS signaling client over WebSocket.
 *
 * Handles connection lifecycle, token generation, heartbeat, automatic
 * reconnection with backoff, and SDP/candidate message
 * parsing for both data and media connections.
 *
 * @see PeerJSClient for the interface contract.
 */
@Singleton
class PeerJSClientImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient,
    private val networkStatusProvider: NetworkStatusProvider,
    private val jitterClock: JitterClock,
) : PeerJSClient {

    /**
     * Constants and the reconnect-delay curve used by the reconnection logic; reconnectDelayFor
     * depends only on its arguments, so it can be evaluated without any socket or state.
     */
    companion object {
        private const val TAG = "PeerJSClient"

        /**
         * Sent as the key query parameter of every WebSocket URL built by buildWebSocketUrl; a
         * server that rejects it answers INVALID_KEY, which fails the pending connect and sets
         * FAILED.
         */
        const val PEERJS_KEY = "peerjs"

        /** Maximum consecutive send failures before forcing a reconnect (zombie-socket detection) */
        private const val MAX_CONSECUTIVE_SEND_FAILURES = 3

        /** Maximum reconnection attempts before giving up */
        private const val MAX_RECONNECT_ATTEMPTS = 7

        /** Linear step of the regular reconnection curve (milliseconds) */
        private const val RECONNECT_LINEAR_STEP_MS = 2000L

        /** ID_TAKEN curve: 3 s base delay growing by a factor of 1.5 per attempt,
         *  capped at [MAX_RECONNECT_DELAY_MS]. */
        private const val ID_TAKEN_BASE_DELAY_MS = 3000L
        private const val ID_TAKEN_BACKOFF_FACTOR = 1.5
        /**
         * Caps both curves. The regular curve never reaches it within seven attempts (attempts
         * 0..6 give 2000..14000 ms), but the ID_TAKEN curve does: attempt 6 gives 3000 × 1.5^6 ≈
         * 34171 ms, which is cut to 30000.
         */
        private const val MAX_RECONNECT_DELAY_MS = 30000L

        /** Rung of the ID_TAKEN curve an abrupt socket failure is fast-forwarded to. */
        private const val ABRUPT_FAILURE_ID_TAKEN_START_RUNG = 4

        /** A failure with no network event within this window counts as abrupt. */
        private const val ABRUPT_FAILURE_WINDOW_MS = 2000L

        /** Heartbeat interval range (milliseconds), jittered per beat. */
        const val HEARTBEAT_MIN_INTERVAL_MS = 15_000L
        /**
         * Inclusive range handed to jitterClock for each beat's delay, so consecutive heartbeats
         * are not evenly spaced.
         */
        const val HEARTBEAT_MAX_INTERVAL_MS = 40_000L

        /** Normal closure code */
        private const val CLOSE_CODE_NORMAL = 1000

        /** Handshake timeout: if the server doesn't send OPEN within this window, abort. */
        private const val HANDSHAKE_TIMEOUT_MS = 10000L

        /** How often to re-check connectivity while reconnecting (for reactive reconnection) */
        private const val RECONNECTING_WATCHDOG_INTERVAL_MS = 15_000L

        /** Delay before a FAILED connection is retried by the recovery watcher */
        private const val FAILED_RECOVERY_DELAY_MS = 60_000L

        /** Maximum consecutive auto-recovery cycles (after 7 attempts exhausted) */
        private const val MAX_AUTO_RECOVERY_CYCLES = 3

        /** Delay between exhausted-reconnection auto-recovery cycles. */
        private const val AUTO_RECOVERY_DELAY_MS = 5000L

        /**
         * Pure reconnect-delay curve: linear steps on the regular curve, exponential
         * (factor 1.5) on the ID_TAKEN curve, both capped at [MAX_RECONNECT_DELAY_MS].
         */
        internal fun reconnectDelayFor(attempts: Int, idTaken: Boolean): Long {
            // ID_TAKEN curve is exponential in attempts: 0 → 3000, 1 → 4500, 2 → 6750, 3 → 10125,
            // 4 → 15187.5 ms; the regular curve is 2000 × (attempts + 1), so 0 → 2000 and 3 → 8000
            // ms.
            val delayMs = if (idTaken) {
                ID_TAKEN_BASE_DELAY_MS * ID_TAKEN_BACKOFF_FACTOR.pow(attempts)
            } else {
                (RECONNECT_LINEAR_STEP_MS * (attempts + 1)).toDouble()
            }
            // toLong truncates before capping, so 15187.5 becomes 15187 and anything above 30000
            // becomes 30000.
            return delayMs.toLong().coerceAtMost(MAX_RECONNECT_DELAY_MS)
        }
    }

    /**
     * Current socket. It is null while none is open and is replaced in connectWebSocket; close,
     * failure, ID_TAKEN and teardown all clear it.
     */
    @Volatile internal var webSocket: WebSocket? = null
    @Volatile private var peerId: String? = null
    @Volatile private var serverUrl: String? = null
    /**
     * Attempts made on the current curve. It is incremented just before each reconnect's
     * connectWebSocket and reset by connect, OPEN, auto-recovery, FAILED recovery, teardown and,
     * unless on the ID_TAKEN curve, network regain and ensureConnected.
     */
    @Volatile internal var reconnectAttempts = 0
    /**
     * Read and cleared by handleDisconnection; when true, that close ends in DISCONNECTED instead
     * of a reconnection.
     */
    @Volatile private var userInitiatedDisconnect = false
    /** Monotonically increasing counter; incremented on every new connection to invalidate stale callbacks */
    internal val webSocketGeneration = AtomicLong(0L)
    /**
     * Per-connection SupervisorJob scope on Dispatchers.IO that runs the watchers, heartbeat,
     * reconnect jobs and message emission. A null value means teardown, and every launch through
     * it is then skipped.
     */
    @Volatile private var clientScope: CoroutineScope? = null

    /** Consecutive send failures — used to detect zombie sockets that OkHttp considers alive but are dead */
    private val consecutiveSendFailures = AtomicInteger(0)

    // Lifecycle flags for battery-optimized signaling suspension
    /** While true and no call is active, the connection-establishing handlers are no-ops (battery suspend). */
    @Volatile private var isInBackground = false
    /**
     * When true, backgrounding no longer suspends connects and reconnects, and exhausted
     * reconnection may enter auto-recovery; disconnectInternal resets it to false.
     */
    @Volatile private var keepReconnectingForActiveCall = false

    /**
     * Armed on transport open and cancelled on OPEN or teardown; when it fires it aborts a socket
     * that never received OPEN.
     */
    @Volatile private var handshakeTimeoutJob: Job? = null
    @Volatile private var heartbeatJob: Job? = null
    /**
     * At most one pending reconnect; every new schedule cancels the previous job first, so delays
     * never stack.
     */
    @Volatile internal var activeReconnectionJob: Job? = null

    /** Elapsed-realtime (ms) of the last observed network change. A failure long after
     *  such an event on a connected socket is treated as an abrupt socket death. */
    internal val lastNetworkEventAtMs = AtomicLong(0L)

    /**
     * Watcher jobs started by connect and stopped by disconnectInternal; each start cancels any
     * previous instance.
     */
    @Volatile private var networkObservationJob: Job? = null
    @Volatile private var failedRecoveryJob: Job? = null
    @Volatile private var reconnectingWatchdogJob: Job? = null

    /**
     * Serializes connect, disconnect and every reconnection decision. Mutex is not reentrant, so
     * attemptReconnection and disconnectInternal, which expect it to be held, never lock it
     * themselves.
     */
    internal val connectionMutex = Mutex()

    // Signaling messages must be serialized: concurrent WS.send() interleaves at frame level → corruption
    private val sendMutex = Mutex()

    /**
     * Package-level Json instance, used both to decode server frames and to encode client frames.
     */
    internal val signalingJson: Json = com.cymevio.android.data.remote.signaling.signalingJson

    /**
     * Single source of connection state; the watchers react to its changes, and sendMessage
     * refuses to write unless it is CONNECTED.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _currentSignalingServer = MutableStateFlow("")
    override val currentSignalingServer: StateFlow<String> = _currentSignalingServer.asStateFlow()

    /**
     * No replay, so frames emitted with no subscriber are lost; emit suspends only when 64
     * buffered frames are still unconsumed by a slow subscriber.
     */
    private val _incomingMessages = MutableSharedFlow<PeerJSServerMessage>(
        replay = 0,
        extraBufferCapacity = 64
    )
    override val incomingMessages: SharedFlow<PeerJSServerMessage> = _incomingMessages.asSharedFlow()

    /** Callback that resolves the pending connect when connection is established or fails */
    @Volatile private var connectContinuation: ((Result<Unit>) -> Unit)? = null


    /**
     * Becomes null after any disconnect, because disconnectInternal clears peerId.
     */
    override val currentPeerId: String?
        get() = peerId

    /**
     * Holds connectionMutex through the whole handshake, so a concurrent disconnect,
     * ensureConnected or scheduled reconnect waits until OPEN, failure or timeout resolves
     * connectWebSocket.
     */
    override suspend fun connect(serverUrl: String, peerId: String) {
        connectionMutex.withLock {
            // Battery optimization: don't spin up the scope/WebSocket while the app is
            // backgrounded with no active call.
            if (isInBackground && !keepReconnectingForActiveCall) {
                Log.d(TAG, "connect skipped — backgrounded & idle (battery suspend)")
                return@withLock
            }
            // Reconnecting as the same peer while already CONNECTED is a no-op; a different peer
            // id, or any other state, goes through a full teardown.
            if (webSocket != null && this.peerId == peerId &&
                _connectionState.value == ConnectionState.CONNECTED
            ) {
                return@withLock // already connected
            }
            // Teardown cancels the old scope and watchers and also clears
            // keepReconnectingForActiveCall, so that flag has to be set again after connect.
            disconnectInternal()
            this.peerId = peerId
            this.serverUrl = serverUrl
            this.reconnectAttempts = 0
            this.userInitiatedDisconnect = false

            // Strips the scheme and path from the URL to get the server host shown to observers.
            _currentSignalingServer.value = serverUrl.substringAfter("://").substringBefore("/")

            _connectionState.value = ConnectionState.CONNECTING
            // A new scope is needed because disconnectInternal cancelled the previous one.
            clientScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

            // The watchers start only after connectWebSocket returns, i.e. after OPEN. If the
            // handshake fails, state becomes FAILED and no watchers are running.
            try {
                connectWebSocket()
                startNetworkObservation()
                startFailedRecoveryWatcher()
                startReconnectingWatchdog()
            } catch (e: Exception) {
                _connectionState.value = ConnectionState.FAILED
                throw SignalingException("Failed to connect to signaling server", e)
            }
        }
    }

    /**
     * Connects the WebSocket to the signaling server. Returns when OPEN is received.
     * Suspends on a continuation instead of polling.
     */
    private suspend fun connectWebSocket() {
        // A fresh token is made for each attempt, including every reconnect.
        val token = generateToken()
        val baseUrl: String = serverUrl ?: throw SignalingException("serverUrl is null in connectWebSocket")
        val pid: String = peerId ?: throw SignalingException("peerId is null in connectWebSocket")
        val fullUrl = buildWebSocketUrl(baseUrl, pid, token)

        val request = Request.Builder()
            .url(fullUrl)
            .build()

        // Resolved only through connectContinuation, which OPEN, ID_TAKEN, INVALID_KEY, the
        // handshake timeout, close and failure all invoke.
        suspendCancellableCoroutine<Unit> { continuation ->
            val resumed = AtomicBoolean(false)

            // Several handlers can race (for example the timeout and the resulting onFailure); the
            // AtomicBoolean lets only the first outcome resume or cancel the coroutine, and later
            // invocations do nothing.
            connectContinuation = { result ->
                if (resumed.compareAndSet(false, true)) {
                    result.fold(
                        onSuccess = { continuation.resume(Unit) },
                        onFailure = { continuation.cancel(it) }
                    )
                }
            }

            // The listener captures the current generation here. Reconnects bump the generation
            // before calling this, so the new socket's callbacks match and the old socket's do
            // not.
            webSocket = okHttpClient.newWebSocket(request, createWebSocketListener())

            // If the waiting coroutine is cancelled, for example when activeReconnectionJob is
            // replaced, the half-open socket is cancelled too.
            continuation.invokeOnCancellation {
                webSocket?.cancel()
                connectContinuation = null
            }
        }
    }

    /**
     * Trailing-slash removal keeps the query attached to the path. A base ending in /peerjs/ with
     * id abc becomes /peerjs?key=peerjs&id=abc&token= followed by 16 hex characters.
     */
    private fun buildWebSocketUrl(baseUrl: String, peerId: String, token: String): String {
        // Normalize: remove trailing slash to prevent double slashes
        val cleanUrl = baseUrl.removeSuffix("/")
        return "$cleanUrl?key=$PEERJS_KEY&id=$peerId&token=$token"
    }

    private fun generateToken(): String {
        // A UUID without dashes is 32 hex characters; the first 16 are kept.
        return UUID.randomUUID().toString().replace("-", "").take(16)
    }

    private fun createWebSocketListener(): WebSocketListener {
        // Capture generation at listener creation time.
        // Callbacks from a stale WebSocket (closed after a new one connected) are ignored
        // to prevent spurious reconnection cascades.
        val generation = webSocketGeneration.get()
        // Each socket gets its own listener instance bound to the generation captured above.
        return object : WebSocketListener() {
            // This is the transport-level open; the connection counts as ready only when the
            // server's OPEN frame arrives, so a timeout is armed here.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Server should send OPEN message
                // Start timeout — if OPEN doesn't arrive, abort
                handshakeTimeoutJob?.cancel()
                // clientScope is null only during teardown, when arming a timer would outlive the
                // connection.
                val scope = clientScope ?: run {
                    Log.w(TAG, "PeerJS handshake timeout cannot be armed — clientScope is null (teardown in progress)")
                    return
                }
                handshakeTimeoutJob = scope.launch {
                    delay(HANDSHAKE_TIMEOUT_MS)
                    // Checked after the delay: a connected socket or a newer generation means this
                    // timer is stale and must not abort anything.
                    if (_connectionState.value != ConnectionState.CONNECTED) {
                        if (generation != webSocketGeneration.get()) return@launch
                        Log.w(TAG, "PeerJS handshake timeout (${HANDSHAKE_TIMEOUT_MS}ms, no OPEN from server) — aborting")
                        // Failing the continuation first makes connect or the reconnect job see
                        // the timeout before the socket cancel reports onFailure.
                        connectContinuation?.invoke(
                            Result.failure(SignalingException("Signaling handshake timeout after ${HANDSHAKE_TIMEOUT_MS}ms"))
                        )
                        connectContinuation = null
                        // The resulting onFailure drives the reconnection.
                        webSocket.cancel()
                    }
                }
            }

            // Frames from a superseded socket could otherwise flip state or resume a newer
            // handshake.
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Ignore messages from stale WebSockets
                if (generation != webSocketGeneration.get()) return
                handleMessage(text)
            }

            // Echoes the server's close frame so OkHttp completes the closing handshake and
            // onClosed follows; this needs no generation check because it only affects this
            // socket.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            // A stale close must not drive reconnection for the socket that replaced it.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Ignore closes from stale WebSockets
                if (generation != webSocketGeneration.get()) return
                handleDisconnection(code, reason)
            }

            // The generation check is the only guard here; handleFailure always schedules a
            // reconnect when a scope exists.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Ignore failures from stale WebSockets: an old dead socket may still
                // report a failure after a new one is open
                if (generation != webSocketGeneration.get()) {
                    Log.d(TAG, "Ignoring stale WebSocket failure (gen=$generation, current=${webSocketGeneration.get()})")
                    return
                }
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                handleFailure(t)
            }
        }
    }

    /**
     * Decodes one frame, normalizes string-form SDP and either updates connection state (OPEN,
     * ID_TAKEN, INVALID_KEY) or forwards the message to incomingMessages.
     */
    private fun handleMessage(text: String) {
        try {
            // Single source of truth: decode straight to the wire DTO.
            val decoded = try {
                // Only SerializationException is mapped to null and dropped; anything else reaches
                // the outer catch.
                signalingJson.decodeFromString(PeerJSServerMessage.serializer(), text)
            } catch (e: SerializationException) {
                null
            }
            if (decoded == null) {
                Log.w(TAG, "Failed to parse signaling message")
                return
            }

            // iOS sends SDP in alternative format (payload.sdp as STRING instead of OBJECT)
            val message = when {
                (decoded.messageType() == PeerJSMessageType.OFFER ||
                 decoded.messageType() == PeerJSMessageType.ANSWER) &&
                decoded.payload?.sdp == null -> {
                    // Reached only for OFFER or ANSWER frames whose decoded payload has no sdp
                    // object.
                    tryExtractIosSdpFormat(text, decoded)
                }
                else -> decoded
            }

            // OPEN, ID_TAKEN and INVALID_KEY are consumed here; HEARTBEAT is dropped, and every
            // other type reaches subscribers.
            when (message.messageType()) {
                PeerJSMessageType.OPEN -> {
                    // OPEN resets every retry counter and the curve choice, so the next outage
                    // starts again at attempt 0 on the regular curve.
                    Log.i(TAG, "WebSocket OPEN received — connected (was reconnecting=$isReconnecting, attempts=$reconnectAttempts)")
                    handshakeTimeoutJob?.cancel()
                    handshakeTimeoutJob = null
                    // Reset zombie-socket send-failure counter on every fresh connection
                    consecutiveSendFailures.set(0)
                    // State becomes CONNECTED before the heartbeat starts and before connect
                    // resumes, because startHeartbeat only beats while CONNECTED and connect's
                    // caller expects CONNECTED on return.
                    _connectionState.value = ConnectionState.CONNECTED
                    reconnectAttempts = 0
                    autoRecoveryCycles = 0
                    lastDisconnectWasIdTaken = false
                    isReconnecting = false
                    startHeartbeat()
                    // Resuming last means connect returns only after all OPEN bookkeeping is done.
                    connectContinuation?.invoke(Result.success(Unit))
                    connectContinuation = null
                }

                PeerJSMessageType.HEARTBEAT -> {
                    // Server confirms liveness — no action needed
                }

                // Runs on the listener thread without connectionMutex, so it invalidates and
                // cancels the socket and any pending reconnect directly, then schedules the retry
                // under the mutex.
                PeerJSMessageType.ID_TAKEN -> {
                    connectContinuation?.invoke(
                        Result.failure(SignalingException("Peer ID is already taken"))
                    )
                    connectContinuation = null
                    // The bump makes this socket's own later close or failure callbacks stale, so
                    // they cannot start a second reconnection.
                    webSocketGeneration.incrementAndGet()
                    webSocket?.cancel()
                    webSocket = null
                    activeReconnectionJob?.cancel()
                    activeReconnectionJob = null
                    Log.w(TAG, "Peer ID taken — switching to ID_TAKEN retry curve")
                    val scope = clientScope
                    // reconnectAttempts is not reset, so the ID_TAKEN curve continues from the
                    // current count; with 2 attempts made, the next delay is 3000 × 1.5² = 6750
                    // ms. isReconnecting is cleared so attemptReconnection does not skip.
                    activeReconnectionJob = scope?.launch {
                        connectionMutex.withLock {
                            lastDisconnectWasIdTaken = true
                            _connectionState.value = ConnectionState.RECONNECTING
                            isReconnecting = false
                            attemptReconnection()
                        }
                    }
                }

                // No retry is scheduled here; if the FAILED watcher is running, it retries after
                // FAILED_RECOVERY_DELAY_MS.
                PeerJSMessageType.INVALID_KEY -> {
                    Log.e(TAG, "Invalid API key")
                    // Complete connectContinuation so connectWebSocket does not hang
                    connectContinuation?.let { it(Result.failure(SignalingException("Invalid API key"))) }
                    connectContinuation = null
                    _connectionState.value = ConnectionState.FAILED
                }

                // Server error text is logged only in debug builds, truncated to 100 characters;
                // the message is still forwarded to subscribers.
                PeerJSMessageType.ERROR -> {
                    if (BuildConfig.DEBUG) {
                        val msg = message.payload?.msg
                        Log.e(TAG, "Server error: ${msg?.take(100)}")
                    } else {
                        Log.e(TAG, "Server error received")
                    }
                    // Default dispatch means this emission can land after frames handled later on
                    // the listener thread.
                    clientScope?.launch {
                        _incomingMessages.emit(message)
                    }
                }

                PeerJSMessageType.EXPIRE -> {
                    if (BuildConfig.DEBUG) {
                        val src = message.src
                        Log.w(TAG, "Peer expired (offline): ${src?.take(8)}...")
                    }
                    // Peer expiry is forwarded so subscribers can react; only debug builds log a
                    // truncated source id.
                    clientScope?.launch {
                        _incomingMessages.emit(message)
                    }
                }

                else -> {
                    // UNDISPATCHED runs emit immediately on the listener thread, so while buffer
                    // space remains, offers and candidates are enqueued in arrival order before
                    // handleMessage returns.
                    clientScope?.launch(start = CoroutineStart.UNDISPATCHED) {
                        _incomingMessages.emit(message)
                    }
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Any other error in one frame is logged and that frame is dropped; the socket stays
            // open.
            Log.e(TAG, "Error handling message: ${e.message}", e)
        }
    }

    /**
     * Extract iOS SDP messages where sdp is sent as a STRING instead of an OBJECT.
     *
     * iOS format: payload.sdp = "v=0\r\n..." (String)
     * Standard format: payload.sdp = {type: "offer", sdp: "..."} (Object)
     *
     * Only converts format — does NOT modify the SDP content itself.
     */
    private fun tryExtractIosSdpFormat(rawJson: String, originalMessage: PeerJSServerMessage): PeerJSServerMessage {
        // Returns the decoded message unchanged whenever the raw payload does not have the
        // string-SDP shape; only a non-empty string sdp produces a rebuilt message.
        return try {
            // Parse raw JSON to inspect payload field types that may not match the DTO shape
            val rootObj = signalingJson.parseToJsonElement(rawJson) as? JsonObject
            if (rootObj == null) {
                Log.w(TAG, "Failed to parse raw JSON for iOS SDP extraction")
                return originalMessage
            }

            val payloadObj = rootObj["payload"] as? JsonObject
            if (payloadObj == null) {
                Log.w(TAG, "No payload found in message for iOS SDP extraction")
                return originalMessage
            }

            // Check if sdp field is a string (iOS format) vs object (standard)
            val sdpStr = (payloadObj["sdp"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            if (sdpStr == null) {
                Log.w(TAG, "SDP is not a string in payload. This may be an iOS format parsing issue.")
                return originalMessage
            }

            // Guard: empty SDP string is not valid — do not construct a payload around it.
            if (sdpStr.isEmpty()) {
                Log.w(TAG, "SDP string is empty, cannot process")
                return originalMessage
            }

            // Convert iOS String format to standard SdpPayload object format
            val sdpType = (payloadObj["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "offer"

            val sdpPayload = SdpPayload(
                type = sdpType,
                sdp = sdpStr
            )

            // Prefer connectionId and browser from the raw payload, falling back to the decoded message
            val iosConnectionId = (payloadObj["connectionId"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            val iosBrowser = (payloadObj["browser"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            // Any audio or video m-line marks the connection as media; SDP with only an
            // application section, for example, yields data.
            val isVideo = sdpStr.contains("m=audio") || sdpStr.contains("m=video")
            val connectionType = if (isVideo) "media" else "data"

            // Fields not passed here take whatever defaults PeerJSPayload declares.
            val reconstructedPayload = PeerJSPayload(
                sdp = sdpPayload,
                candidate = originalMessage.payload?.candidate,
                type = connectionType,
                connectionId = iosConnectionId ?: originalMessage.payload?.connectionId,
                browser = iosBrowser ?: originalMessage.payload?.browser,
                msg = originalMessage.payload?.msg,
                label = originalMessage.payload?.label,
                reliable = originalMessage.payload?.reliable,
                serialization = originalMessage.payload?.serialization
            )

            // Type, src and dst are carried over unchanged; only the payload is replaced.
            PeerJSServerMessage(
                type = originalMessage.type,
                src = originalMessage.src,
                dst = originalMessage.dst,
                payload = reconstructedPayload
            )
        } catch (e: SerializationException) {
            // A raw frame that fails to parse here still reaches subscribers in its decoded form.
            Log.e(TAG, "Failed to extract iOS SDP format: ${e.message}", e)
            originalMessage
        }
    }

    /** Guard against multiple concurrent reconnection attempts */
    @Volatile internal var isReconnecting = false

    /** Tracks if the last disconnect was due to ID_TAKEN (another device registered same peerId) */
    @Volatile internal var lastDisconnectWasIdTaken = false

    /**
     * Auto-recovery cycles run after reconnect attempts are exhausted (ID_TAKEN or active call).
     * After MAX_AUTO_RECOVERY_CYCLES, stops retrying and sets FAILED if the network is available.
     * Resets on successful connection and on disconnect.
     */
    @Volatile internal var autoRecoveryCycles = 0

    /**
     * Called from onClosed and from sendMessage's dead-socket path. It resolves any pending
     * handshake as failed, then decides between reconnection and DISCONNECTED.
     */
    internal fun handleDisconnection(code: Int, reason: String) {
        stopHeartbeat()
        handshakeTimeoutJob?.cancel()
        handshakeTimeoutJob = null
        connectContinuation?.invoke(Result.failure(SignalingException("Connection closed: code=$code")))
        connectContinuation = null
        webSocket = null
        // The flag is consumed by whichever close arrives first after it was set.
        val wasUserInitiated = userInitiatedDisconnect
        userInitiatedDisconnect = false
        // A RECONNECTING state means a reconnection is already driven elsewhere
        // (attemptReconnection, ID_TAKEN or setReconnecting), so this close must not start
        // another.
        val preserveReconnecting = _connectionState.value == ConnectionState.RECONNECTING
        Log.i(TAG, "WebSocket closed: code=$code, reason=$reason, userInitiated=$wasUserInitiated, currentState=${_connectionState.value}")
        // A reconnection is already being driven elsewhere
        if (preserveReconnecting) return
        // A normal close (1000) or a user disconnect ends at DISCONNECTED. Any other code, such as
        // 4001 from the dead-socket check, reconnects.
        val shouldReconnect = !wasUserInitiated && code != CLOSE_CODE_NORMAL
        val scope = clientScope
        if (scope != null) {
            // The decision is deferred into the scope so connectionMutex is taken without blocking
            // the OkHttp thread or a caller holding sendMutex.
            scope.launch {
                connectionMutex.withLock {
                    if (shouldReconnect && !isReconnecting) {
                        Log.d(TAG, "Disconnect handled: triggering reconnection")
                        attemptReconnection()
                    } else {
                        Log.d(TAG, "Disconnect handled: shouldReconnect=$shouldReconnect, isReconnecting=$isReconnecting → DISCONNECTED")
                        _connectionState.value = ConnectionState.DISCONNECTED
                    }
                }
            }
        } else {
            // No scope means teardown already happened, so only the state is settled.
            _connectionState.value = ConnectionState.DISCONNECTED
        }
    }

    /**
     * Unlike handleDisconnection, a failure always attempts reconnection when a scope exists;
     * there is no user-initiated check.
     */
    private fun handleFailure(error: Throwable) {
        stopHeartbeat()
        webSocket = null
        Log.e(TAG, "WebSocket failure: ${error.message}, attempts=$reconnectAttempts, isReconnecting=$isReconnecting")
        connectContinuation?.invoke(Result.failure(SignalingException("Connection failed", error)))
        connectContinuation = null
        // A connected socket failing with no recent network event is treated as an abrupt death
        val networkEventAge = SystemClock.elapsedRealtime() - lastNetworkEventAtMs.get()
        val abrupt = networkEventAge > ABRUPT_FAILURE_WINDOW_MS &&
            _connectionState.value == ConnectionState.CONNECTED
        val scope = clientScope
        if (scope != null) {
            scope.launch {
                connectionMutex.withLock {
                    if (abrupt) {
                        Log.w(TAG, "WebSocket failure looks abrupt (no network event in ${networkEventAge}ms) — fast-forwarding to ID_TAKEN curve rung $ABRUPT_FAILURE_ID_TAKEN_START_RUNG")
                        lastDisconnectWasIdTaken = true
                        // The jump to rung 4 on the ID_TAKEN curve gives delays of 15187, 22781
                        // and then 30000 ms, after which the seven-attempt limit is reached.
                        reconnectAttempts = ABRUPT_FAILURE_ID_TAKEN_START_RUNG
                    }
                    attemptReconnection()
                }
            }
        } else {
            // Without a scope no retry can be scheduled, so the state is left at FAILED.
            _connectionState.value = ConnectionState.FAILED
        }
    }

    /**
     * Any transport other than the literal "Disconnected" counts as available.
     */
    internal fun isNetworkAvailable(): Boolean {
        return networkStatusProvider.networkInfo.value.transportType != "Disconnected"
    }

    /** Must be called while holding [connectionMutex]. */
    internal fun attemptReconnection() {
        if (isInBackground && !keepReconnectingForActiveCall) {
            Log.d(TAG, "Reconnect skipped — backgrounded & idle (battery suspend)")
            _connectionState.value = ConnectionState.DISCONNECTED
            return
        }
        // isReconnecting is true from scheduling until the attempt resolves; callers that want to
        // force a new attempt clear it first.
        if (isReconnecting) {
            Log.d(TAG, "Reconnection skipped: already reconnecting")
            return
        }
        // Exhaustion with an ID_TAKEN or active-call context gets up to three auto-recovery
        // cycles. Otherwise, FAILED is set only if the network is up; with no network, the state
        // stays as it is so the network observer can restart when connectivity returns.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            val canAutoRecover = (lastDisconnectWasIdTaken || keepReconnectingForActiveCall) &&
                autoRecoveryCycles < MAX_AUTO_RECOVERY_CYCLES
            val networkAvailable = isNetworkAvailable()
            Log.w(TAG, "Reconnection exhausted: $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS attempts, " +
                "networkAvailable=$networkAvailable, idTaken=$lastDisconnectWasIdTaken, " +
                "activeCall=$keepReconnectingForActiveCall, autoRecoveryCycles=$autoRecoveryCycles/$MAX_AUTO_RECOVERY_CYCLES")
            if (canAutoRecover) {
                autoRecoveryCycles++
                reconnectAttempts = 0
                val trigger = if (lastDisconnectWasIdTaken) "ID_TAKEN" else "active-call"
                Log.w(TAG, "Auto-recovery cycle $autoRecoveryCycles/$MAX_AUTO_RECOVERY_CYCLES ($trigger) — retrying in ${AUTO_RECOVERY_DELAY_MS}ms")
                activeReconnectionJob?.cancel()
                activeReconnectionJob = clientScope?.launch {
                    delay(AUTO_RECOVERY_DELAY_MS)
                    connectionMutex.withLock {
                        attemptReconnection()
                    }
                }
            } else if (networkAvailable) {
                _connectionState.value = ConnectionState.FAILED
            }
            return
        }

        val currentPeerId = peerId
        val currentServerUrl = serverUrl
        // Both are null after disconnectInternal, so there is nothing to reconnect to.
        if (currentPeerId == null || currentServerUrl == null) {
            _connectionState.value = ConnectionState.DISCONNECTED
            return
        }
        // No job is scheduled and isReconnecting stays false; the network observer or the watchdog
        // calls back in once a transport appears.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "Network not available — waiting for connectivity")
            _connectionState.value = ConnectionState.RECONNECTING
            return
        }

        isReconnecting = true
        _connectionState.value = ConnectionState.RECONNECTING
        // Invalidating the old socket before cancelling it ensures its failure callback is ignored
        // instead of starting a parallel reconnection.
        webSocketGeneration.incrementAndGet()
        webSocket?.cancel()
        webSocket = null
        activeReconnectionJob?.cancel()
        activeReconnectionJob = clientScope?.launch {
            // Uses the count before this attempt's increment: on the regular curve, attempts 0
            // waits 2000 ms and attempts 1 waits 4000 ms.
            val delayMs = calculateReconnectDelay()
            val curve = if (lastDisconnectWasIdTaken) "ID_TAKEN" else "regular"
            Log.i(TAG, "Reconnecting in ${delayMs}ms (attempt ${reconnectAttempts + 1}/$MAX_RECONNECT_ATTEMPTS, curve=$curve)")
            // The delay runs without the mutex, so connect, disconnect and the watchers are not
            // blocked while waiting.
            delay(delayMs)
            // The app may have been backgrounded during the delay, so the battery check is
            // repeated before opening a socket.
            if (isInBackground && !keepReconnectingForActiveCall) {
                Log.d(TAG, "Reconnect skipped after delay — backgrounded & idle (battery suspend)")
                connectionMutex.withLock {
                    isReconnecting = false
                }
                _connectionState.value = ConnectionState.DISCONNECTED
                return@launch
            }
            connectionMutex.withLock {
                reconnectAttempts++
            }
            try {
                // The handshake runs without the mutex, so the ID_TAKEN handler's scheduled job
                // and the watchers can acquire it while the handshake is pending.
                connectWebSocket()
                connectionMutex.withLock {
                    isReconnecting = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Reconnection attempt failed: ${e.message}")
                // Matches the ID_TAKEN failure message; that handler has already scheduled its own
                // retry, so this path adds none.
                val idTaken = e.message?.contains("already taken") == true
                connectionMutex.withLock {
                    isReconnecting = false
                    if (!idTaken) {
                        // Re-enters while holding the mutex; the next attempt uses the incremented
                        // count, or hits the exhaustion branch after seven.
                        attemptReconnection()
                    } else {
                        Log.d(TAG, "Reconnection deferred to ID_TAKEN handler")
                    }
                }
            }
        }
    }

    /**
     * Reads both fields at call time, so a curve switch during a pending delay affects only later
     * attempts.
     */
    private fun calculateReconnectDelay(): Long {
        return reconnectDelayFor(reconnectAttempts, lastDisconnectWasIdTaken)
    }

    @OptIn(FlowPreview::class)
    private fun startNetworkObservation() {
        networkObservationJob?.cancel()
        networkObservationJob = clientScope?.launch {
            networkStatusProvider.networkInfo
                .drop(1)
                .debounce(600L)
                .collectLatest { info ->
                    lastNetworkEventAtMs.set(SystemClock.elapsedRealtime())
                    if (info.transportType == "Disconnected") return@collectLatest
                    val state = _connectionState.value
                    // Only RECONNECTING or FAILED connections are restarted. Clearing
                    // isReconnecting forces a fresh attempt even if one is pending, and
                    // attemptReconnection cancels the older job.
                    if (state == ConnectionState.RECONNECTING || state == ConnectionState.FAILED) {
                        connectionMutex.withLock {
                            if (!lastDisconnectWasIdTaken) {
                                reconnectAttempts = 0
                            }
                            isReconnecting = false
                            attemptReconnection()
                        }
                    }
                }
        }
    }

    private fun stopNetworkObservation() {
        networkObservationJob?.cancel()
        networkObservationJob = null
    }

    /**
     * StateFlow emits only on change, so a FAILED → RECONNECTING → FAILED sequence restarts the 60
     * s timer while a steady FAILED runs it once.
     */
    private fun startFailedRecoveryWatcher() {
        failedRecoveryJob?.cancel()
        failedRecoveryJob = clientScope?.launch {
            _connectionState
                .filter { it == ConnectionState.FAILED }
                .collectLatest {
                    delay(FAILED_RECOVERY_DELAY_MS)
                    connectionMutex.withLock {
                        // Re-checked under the mutex because the state may have left FAILED, or a
                        // disconnect may have cleared the target, during the minute.
                        if (_connectionState.value == ConnectionState.FAILED && peerId != null && serverUrl != null) {
                            reconnectAttempts = 0
                            autoRecoveryCycles = 0
                            isReconnecting = false
                            attemptReconnection()
                        }
                    }
                }
        }
    }

    private fun stopFailedRecoveryWatcher() {
        failedRecoveryJob?.cancel()
        failedRecoveryJob = null
    }

    /**
     * The combined boolean with distinctUntilChanged restarts the loop only when the condition
     * flips; collectLatest cancels the loop once the state leaves RECONNECTING or the network
     * drops.
     */
    private fun startReconnectingWatchdog() {
        reconnectingWatchdogJob?.cancel()
        reconnectingWatchdogJob = clientScope?.launch {
            combine(_connectionState, networkStatusProvider.networkInfo) { state, info ->
                state == ConnectionState.RECONNECTING && info.transportType != "Disconnected"
            }
                .distinctUntilChanged()
                .collectLatest { watching ->
                    if (!watching) return@collectLatest
                    // Re-trigger a stalled reconnection while the network is up
                    while (true) {
                        delay(RECONNECTING_WATCHDOG_INTERVAL_MS)
                        connectionMutex.withLock {
                            // Acts only when no attempt is in flight, such as after the no-network
                            // branch of attemptReconnection or after setReconnecting.
                            if (_connectionState.value == ConnectionState.RECONNECTING && !isReconnecting) {
                                attemptReconnection()
                            }
                        }
                    }
                }
        }
    }

    private fun stopReconnectingWatchdog() {
        reconnectingWatchdogJob?.cancel()
        reconnectingWatchdogJob = null
    }

    /**
     * Beats once immediately, then at jittered intervals. Send errors are only logged, but each
     * rejected write still counts towards the dead-socket limit in sendMessage.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatJob = clientScope?.launch {
            if (_connectionState.value == ConnectionState.CONNECTED) {
                try {
                    sendHeartbeat()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send initial heartbeat: ${e.message}")
                }
            }
            while (isActive) {
                delay(nextHeartbeatJitterMs())
                if (_connectionState.value == ConnectionState.CONNECTED) {
                    try {
                        sendHeartbeat()
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to send heartbeat: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * A new value is drawn for every beat.
     */
    private fun nextHeartbeatJitterMs(): Long {
        return jitterClock.nextDelayMs(HEARTBEAT_MIN_INTERVAL_MS..HEARTBEAT_MAX_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Public teardown, serialized with connect and reconnection decisions.
     */
    override suspend fun disconnect() {
        connectionMutex.withLock {
            disconnectInternal()
        }
    }

    /**
     * Sets the state only; nothing is scheduled here, so the watchdog starts the actual attempt
     * after RECONNECTING_WATCHDOG_INTERVAL_MS if the network is up.
     */
    override fun setReconnecting() {
        _connectionState.value = ConnectionState.RECONNECTING
    }

    /**
     * Only a flag; it takes effect at the next connect or reconnect check and does not open or
     * close anything itself.
     */
    override fun setKeepReconnectingForActiveCall(active: Boolean) {
        if (keepReconnectingForActiveCall == active) return
        keepReconnectingForActiveCall = active
        Log.i(TAG, "keepReconnectingForActiveCall=$active")
    }

    /**
     * Only a flag; tearing down for background is done separately by suspendForBackground.
     */
    override fun setInBackground(inBackground: Boolean) {
        if (isInBackground == inBackground) return
        isInBackground = inBackground
        Log.i(TAG, "isInBackground=$inBackground")
    }

    /**
     * Rechecks both flags under the lock because they may change between the caller's decision and
     * acquiring it; returns true only when it actually tore the connection down.
     */
    override suspend fun suspendForBackground(): Boolean = connectionMutex.withLock {
        if (!isInBackground) {
            Log.d(TAG, "suspendForBackground skipped — foreground returned")
            false
        } else if (keepReconnectingForActiveCall) {
            Log.d(TAG, "suspendForBackground skipped — active call needs signaling")
            false
        } else {
            disconnectInternal()
            true
        }
    }

    private fun disconnectInternal() {
        // A RECONNECTING state survives teardown so observers still see an outage in progress; any
        // other state ends as DISCONNECTED.
        val preserveReconnecting = _connectionState.value == ConnectionState.RECONNECTING
        // The generation bump comes first, so callbacks from the socket being closed below are
        // ignored.
        webSocketGeneration.incrementAndGet()
        isReconnecting = false
        activeReconnectionJob?.cancel()
        activeReconnectionJob = null
        handshakeTimeoutJob?.cancel()
        handshakeTimeoutJob = null
        consecutiveSendFailures.set(0)
        stopHeartbeat()
        stopNetworkObservation()
        stopFailedRecoveryWatcher()
        stopReconnectingWatchdog()
        try {
            val leaveMsg = signalingJson.encodeToString(
                PeerJSClientMessage.serializer(),
                PeerJSClientMessage(PeerJSMessageType.LEAVE.value)
            )
            // LEAVE is queued before the normal close so the server can drop this peer right away;
            // send only enqueues, and errors are swallowed.
            webSocket?.send(leaveMsg)
        } catch (e: Exception) {
            // Best-effort LEAVE; failures are ignored
        }
        userInitiatedDisconnect = true
        webSocket?.close(CLOSE_CODE_NORMAL, "Client disconnecting")
        webSocket = null
        // Cancelling the scope stops every job launched in it, including emissions and reconnects
        // waiting on the mutex.
        clientScope?.cancel()
        clientScope = null
        peerId = null
        serverUrl = null
        _currentSignalingServer.value = ""
        reconnectAttempts = 0
        autoRecoveryCycles = 0
        lastDisconnectWasIdTaken = false
        // isInBackground is not reset, so a later connect still honours the battery suspend.
        keepReconnectingForActiveCall = false
        _connectionState.value = if (preserveReconnecting) ConnectionState.RECONNECTING else ConnectionState.DISCONNECTED
    }

    /**
     * Data offers carry a messaging label, reliable and json serialization. Media offers carry an
     * audio or video label plus hasVideo and callId; for example, media with hasVideo = true gets
     * the label video and no reliable or serialization.
     */
    override suspend fun sendOffer(
        destinationPeerId: String,
        sdp: String,
        connectionId: String,
        connectionType: String,
        msg: String?,
        hasVideo: Boolean?,
        callId: String?,
    ) {
        val isData = connectionType == "data"
        val mediaLabel = if (hasVideo == true) "video" else "audio"
        val payload = PeerJSPayload(
            sdp = SdpPayload("offer", sdp),
            type = connectionType,
            connectionId = connectionId,
            browser = "Android",
            msg = msg,
            label = if (isData) "messaging" else mediaLabel,
            reliable = if (isData) true else null,
            serialization = if (isData) "json" else null,
            hasVideo = if (!isData) hasVideo else null,
            callId = if (!isData) callId else null,
        )
        sendMessage(PeerJSClientMessage(PeerJSMessageType.OFFER.value, destinationPeerId, payload))
    }

    override suspend fun sendAnswer(
        destinationPeerId: String,
        sdp: String,
        connectionId: String,
        connectionType: String,
        msg: String?,
        callId: String?,
    ) {
        // Unlike offers, media answers carry no label and no hasVideo; only callId is added for
        // them.
        val isData = connectionType == "data"
        val payload = PeerJSPayload(
            sdp = SdpPayload("answer", sdp),
            type = connectionType,
            connectionId = connectionId,
            browser = "Android",
            msg = msg,
            label = if (isData) "messaging" else null,
            reliable = if (isData) true else null,
            serialization = if (isData) "json" else null,
            callId = if (!isData) callId else null,
        )
        sendMessage(PeerJSClientMessage(PeerJSMessageType.ANSWER.value, destinationPeerId, payload))
    }

    override suspend fun sendCandidate(
        destinationPeerId: String,
        candidate: CandidatePayload,
        connectionId: String,
        connectionType: String,
        msg: String?,
    ) {
        // An empty id is replaced by a new random UUID, so each such candidate gets a different
        // connection id.
        val effectiveConnectionId = connectionId.ifEmpty { UUID.randomUUID().toString() }
        val payload = PeerJSPayload(
            candidate = candidate,
            type = connectionType,
            connectionId = effectiveConnectionId,
            msg = msg,
        )
        sendMessage(PeerJSClientMessage(PeerJSMessageType.CANDIDATE.value, destinationPeerId, payload))
    }

    override suspend fun sendRelayMessage(
        destinationPeerId: String,
        encryptedData: String,
        correlationId: String,
    ) {
        // Relay frames carry only the opaque data and its correlation id, with no connection
        // fields.
        val payload = PeerJSPayload(
            data = encryptedData,
            correlationId = correlationId,
        )
        sendMessage(PeerJSClientMessage(PeerJSMessageType.RELAY.value, destinationPeerId, payload))
    }

    override suspend fun sendCallControl(
        destinationPeerId: String,
        action: String,
        connectionId: String,
    ) {
        // Call control travels as an OFFER-type frame without SDP, marked by payload type
        // call-control with the action in the label.
        val payload = PeerJSPayload(
            type = "call-control",
            connectionId = connectionId,
            browser = "Android",
            label = action,
        )
        sendMessage(PeerJSClientMessage(PeerJSMessageType.OFFER.value, destinationPeerId, payload))
    }

    /**
     * Goes through the same checks as any frame, so it throws when not connected.
     */
    override suspend fun sendHeartbeat() {
        sendMessage(PeerJSClientMessage(PeerJSMessageType.HEARTBEAT.value))
    }

    /**
     * Throws when there is no socket or the state is not CONNECTED, so nothing is queued during
     * reconnection; sendMutex keeps whole frames from interleaving.
     */
    private suspend fun sendMessage(message: PeerJSClientMessage) {
        sendMutex.withLock {
            val ws = webSocket ?: throw SignalingException("Not connected to signaling server")
            if (_connectionState.value != ConnectionState.CONNECTED) {
                throw SignalingException("Connection not ready (state: ${_connectionState.value})")
            }
            val json = signalingJson.encodeToString(PeerJSClientMessage.serializer(), message)
            // OkHttp's send returns false when the socket is closing, closed or its outgoing queue
            // is full.
            if (!ws.send(json)) {
                val failures = consecutiveSendFailures.incrementAndGet()
                // The third consecutive rejection while CONNECTED resets the counter and closes
                // with code 4001, which reconnects because it is not 1000; the current message
                // still fails.
                if (failures >= MAX_CONSECUTIVE_SEND_FAILURES && _connectionState.value == ConnectionState.CONNECTED) {
                    Log.w(TAG, "Zombie socket detected: $failures consecutive send failures — triggering reconnect")
                    consecutiveSendFailures.set(0)
                    handleDisconnection(4001, "Dead socket detected")
                }
                throw SignalingException("Failed to send message - socket queue full")
            }
            // Any successful write clears the streak, so only consecutive rejections count.
            consecutiveSendFailures.set(0)
        }
    }

    /**
     * Re-drives reconnection on demand using the stored peer and server. It does nothing when
     * already connected, suspended for background, or never connected, and it keeps the ID_TAKEN
     * count so that curve is not restarted.
     */
    override suspend fun ensureConnected() {
        connectionMutex.withLock {
            if (_connectionState.value == ConnectionState.CONNECTED) return
            if (isInBackground && !keepReconnectingForActiveCall) {
                Log.d(TAG, "ensureConnected skipped — backgrounded & idle (battery suspend)")
                return
            }
            if (peerId == null || serverUrl == null) return
            if (!lastDisconnectWasIdTaken) {
                reconnectAttempts = 0
            }
            isReconnecting = false
            attemptReconnection()
        }
    }

    /**
     * Reads the state without the mutex, so the answer can be outdated as soon as it returns.
     */
    override fun isConnected(): Boolean {
        return _connectionState.value == ConnectionState.CONNECTED
    }
}
