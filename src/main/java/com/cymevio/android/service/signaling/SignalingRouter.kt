/*
 * Routes PeerJS signaling messages from the client's incoming stream into two shared flows, one
 * for data-channel traffic and one for audio/video call traffic. start() launches a collector that
 * passes each message to routeMessage, and stop() cancels that collector, builds a fresh scope and
 * clears the per-peer cache; a wipe triggers stop(). Offers and answers are classified from
 * payload fields and SDP, and the result is cached per source peer so that later ICE candidates
 * without a type follow the same path. Anything headed for the call path first goes through a peer
 * check against the contact repository and is dropped if rejected.
 */
package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

@Singleton
class SignalingRouter @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val contactRepository: ContactRepository,
    private val peerIdGenerator: PeerIdGenerator,
) : WipeLifecycleListener {

    companion object {
        private const val TAG = "SignalingRouter"
        const val CALL_CONTROL_TYPE = "call-control"

        /**
         * Regex to detect media (audio/video) tracks in SDP.
         * Matches "m=audio" or "m=video" followed by whitespace anywhere in the SDP.
         */
        private val MEDIA_SDP_PATTERN = Regex("""m=(audio|video)\s""")
    }

    private var started = false
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // No replay: late collectors only see messages emitted after they subscribe.
    private val _dataMessages = MutableSharedFlow<PeerJSServerMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Same settings as the data flow: with 64 extra slots and DROP_OLDEST, emit never suspends, so
     * a slow collector loses its oldest messages instead of stalling routing.
     */
    private val _mediaMessages = MutableSharedFlow<PeerJSServerMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val dataMessages: SharedFlow<PeerJSServerMessage> = _dataMessages.asSharedFlow()
    val mediaMessages: SharedFlow<PeerJSServerMessage> = _mediaMessages.asSharedFlow()

    /**
     * Maps a source peer id to "media" or "data", as last resolved from that peer's offer or
     * answer. Candidate routing reads it, LEAVE removes an entry and stop() clears it.
     */
    private val peerConnectionTypes = ConcurrentHashMap<String, String>()

    /**
     * Uses synchronized(this) so concurrent start/stop calls don't race on [started].
     */
    fun start() {
        synchronized(this) {
            if (started) return
            started = true
            // Messages are routed one at a time in arrival order, so a peer's offer is cached
            // before its later candidates are looked up. The loop ends only when stop() cancels
            // the scope.
            scope.launch {
                peerJSClient.incomingMessages.collect { message ->
                    routeMessage(message)
                }
            }
        }
    }

    /**
     * Recreates the scope on stop so start() works again afterwards.
     */
    fun stop() {
        synchronized(this) {
            if (!started) return
            started = false
            scope.cancel()
            // A cancelled scope cannot launch again, so a new one is needed for the next start().
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            peerConnectionTypes.clear()
        }
    }

    override suspend fun onWipeStarting() {
        stop()
    }

    override fun onWipeCompleted() {
        // SignalingRouter scope recreated in stop(); nothing additional needed.
    }

    internal suspend fun routeMessage(message: PeerJSServerMessage) {
        when (message.messageType()) {
            PeerJSMessageType.OFFER, PeerJSMessageType.ANSWER -> {
                val payloadType = message.payload?.type

                // Call-control messages skip SDP classification and are not cached, so later
                // candidates from that peer are resolved without them.
                if (payloadType == CALL_CONTROL_TYPE) {
                    if (shouldRejectCallPathPeer(message.src)) return
                    _mediaMessages.emit(message)
                    return
                }

                // For example, a payload with no type, connectionId or label, whose SDP contains
                // "m=audio 9 UDP", resolves to "media".
                val connectionType = resolveConnectionTypeFromSdp(message)
                val isMediaCall = connectionType == "media"

                // Only media offers and answers face the peer check; data offers from any peer are
                // routed and cached.
                if (isMediaCall && shouldRejectCallPathPeer(message.src)) return

                message.src?.let { peerId ->
                    peerConnectionTypes[peerId] = connectionType
                }

                if (isMediaCall) {
                    _mediaMessages.emit(message)
                } else {
                    _dataMessages.emit(message)
                }
            }

            PeerJSMessageType.CANDIDATE -> {
                val connectionType = resolveConnectionTypeForCandidate(message)
                if (connectionType == "media") {
                    if (shouldRejectCallPathPeer(message.src)) return
                    _mediaMessages.emit(message)
                } else {
                    _dataMessages.emit(message)
                }
            }

            // Emit to both channels
            PeerJSMessageType.LEAVE -> {
                // Once the entry is removed, any further candidates from this peer fall back to
                // their type, their label or "data".
                message.src?.let { peerId ->
                    peerConnectionTypes.remove(peerId)
                }
                _dataMessages.emit(message)
                _mediaMessages.emit(message)
            }
            PeerJSMessageType.ERROR, PeerJSMessageType.EXPIRE -> {
                _dataMessages.emit(message)
                _mediaMessages.emit(message)
            }

            PeerJSMessageType.RELAY -> {
                _dataMessages.emit(message)
            }

            else -> {}
        }
    }

    private fun resolveConnectionTypeFromSdp(message: PeerJSServerMessage): String {
        val payloadType = message.payload?.type
        if (payloadType == "media") return "media"
        if (payloadType == "data") return "data"

        val connectionId = message.payload?.connectionId
        val label = message.payload?.label
        // The connectionId check comes before the label, so connectionId "messaging-1" with label
        // "video" resolves to "data".
        if (connectionId != null && connectionId.startsWith("messaging-")) return "data"
        if (label != null) {
            if (label == "messaging") return "data"
            if (label.contains("audio", ignoreCase = true) || label.contains("video", ignoreCase = true)) return "media"
        }

        val sdpString = message.payload?.sdp?.sdp
        // The pattern needs whitespace after the media kind, so an SDP with only "m=application"
        // lines falls through to "data".
        if (sdpString != null && MEDIA_SDP_PATTERN.containsMatchIn(sdpString)) return "media"

        return "data"
    }

    /**
     * The call is package-qualified because an unqualified name would resolve to this member and
     * recurse. Rejection reasons are logged as warnings under TAG.
     */
    private suspend fun shouldRejectCallPathPeer(srcPeerId: String?): Boolean =
        com.cymevio.android.service.signaling.shouldRejectCallPathPeer(
            srcPeerId,
            contactRepository,
            peerIdGenerator,
        ) { msg -> Log.w(TAG, msg) }

    private fun resolveConnectionTypeForCandidate(message: PeerJSServerMessage): String {
        val payloadType = message.payload?.type
        if (payloadType == "media") return "media"
        if (payloadType == "data") return "data"

        val srcPeerId = message.src
        if (srcPeerId != null) {
            // The cached type takes precedence over the label. Unlike offers, a label containing
            // "media" also counts as media here.
            val cachedType = peerConnectionTypes[srcPeerId]
            if (cachedType != null) return cachedType
        }

        val label = message.payload?.label
        if (label != null && (label.contains("audio", ignoreCase = true) || label.contains("video", ignoreCase = true) || label.contains("media", ignoreCase = true))) {
            return "media"
        }

        return "data"
    }
}
