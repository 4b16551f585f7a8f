package com.cymevio.android.service.call

import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSInboundChannel
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.WebRTCClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Single owner of the per-call signaling, data-channel and ICE collectors and of the peer ids used
 * to route termination.
 */
@Singleton
class CallManagerImpl @Inject constructor(
    internal val webRTCClient: WebRTCClient,
    private val signalingRouter: SignalingRouter,
    private val terminationGate: InboundTerminationGate
) : CallManager, WipeLifecycleListener {

    /**
     * Scope the signaling, data channel and ICE collectors are launched in.
     */
    @Volatile
    private lateinit var scope: CoroutineScope

    @Volatile
    private var signalingMessageCollectorJob: Job? = null

    @Volatile
    private var dataChannelMessageCollectorJob: Job? = null

    @Volatile
    private var iceCandidateCollectorJob: Job? = null

    /**
     * The remote peer's id for the current call. Used as the peer of a legacy
     * `nativeCallEnded` marker.
     */
    @Volatile
    private var resolvedRemotePeerId: String? = null

    /**
     * The incoming caller's peer id while the call is ringing. Fallback peer of a
     * legacy `nativeCallEnded` marker when no remote peer is resolved yet.
     */
    @Volatile
    private var pendingCallerPeerId: String? = null

    /**
     * Per-call presence watchdog; fed by inbound keepalive pongs when set.
     */
    @Volatile
    internal var presenceMonitor: CallPresenceMonitor? = null

    /**
     * Starts forwarding local ICE candidates to the peer via signaling.
     * Spawns a coroutine collecting from the WebRTC client's local ICE candidate flow
     * and relays each candidate through the signaling router.
     *
     * @param remotePeerId the peer to forward ICE candidates to
     */
    private fun startIceCandidateForwarding(remotePeerId: String) {
        // Cancel any earlier collector first so only one relays candidates; a second start for a
        // new peer would otherwise send each candidate twice, once to the old peer.
        stopIceCandidateForwarding()
        iceCandidateCollectorJob = scope.launch {
            webRTCClient.localIceCandidates.collect { candidate ->
                try {
                    SignalingLog.d("Relaying local ICE candidate to peer '${remotePeerId}'.")
                    // One signaling message is sent per candidate, wrapped in a one-element list.
                    signalingRouter.sendIceCandidates(
                        peerId = remotePeerId,
                        candidates = listOf(candidate)
                    )
                } catch (e: Exception) {
                    // A failed relay is only logged; the candidate is not retried and collection
                    // continues.
                    SignalingLog.w("Failed to relay ICE candidate: ${e.message}")
                }
            }
        }
    }

    /**
     * Stops the ICE candidate forwarding coroutine.
     */
    private fun stopIceCandidateForwarding() {
        iceCandidateCollectorJob?.cancel()
        iceCandidateCollectorJob = null
    }

    /**
     * Starts collecting media signaling messages (offers, answers, ICE) from the signaling router.
     */
    private fun startSignalingMessageCollector() {
        signalingMessageCollectorJob = scope.launch {
            signalingRouter.mediaMessages.collect { routedMessage ->
                try {
                    SignalingLog.d { "Received routed message type=${routedMessage.messageType} from peer='${routedMessage.peerId}'." }

                    when (routedMessage.messageType) {
                        CallConstants.MSG_OFFER -> {
                            // A missing sdp skips just this message; return@collect moves on to
                            // the next one and does not stop collecting.
                            val offerSdp = routedMessage.sdp ?: return@collect
                            // An offer counts as renegotiation only while Active and only from the
                            // peer already in the call. Any other offer, including one from a
                            // different peer mid-call, goes down the incoming-call path.
                            if (_callState.value is CallState.Active &&
                                resolvedRemotePeerId == routedMessage.peerId
                            ) {
                                SignalingLog.d { "Handling renegotiation offer for peer='${routedMessage.peerId}'. sdpLen=${offerSdp.length}" }
                                val answer = webRTCClient.renegotiate(offerSdp)
                                // The answer goes back over signaling to the same peer that sent
                                // the offer.
                                signalingRouter.sendAnswer(routedMessage.peerId, answer)
                            } else {
                                SignalingLog.d { "Buffering offer until accept for peer='${routedMessage.peerId}'. sdpLen=${offerSdp.length}" }
                                handleIncomingOffer(offerSdp, routedMessage.peerId)
                            }
                        }
                        CallConstants.MSG_ANSWER -> {
                            val answerSdp = routedMessage.sdp ?: return@collect
                            SignalingLog.d { "Applying remote answer for peer='${routedMessage.peerId}'. sdpLen=${answerSdp.length}" }
                            webRTCClient.handleRemoteAnswer(answerSdp)
                            // Connected is reported only after the answer is applied;
                            // reportConnectedIfActive does the state check.
                            reportConnectedIfActive()
                        }
                        CallConstants.MSG_ICE_CANDIDATES -> {
                            val candidates = routedMessage.candidates ?: return@collect
                            SignalingLog.d { "Applying remote ICE list for peer='${routedMessage.peerId}'. count=${candidates.size}" }
                            for (candidate in candidates) {
                                webRTCClient.addRemoteIceCandidate(candidate)
                            }
                            // Re-checked after each batch, since new remote candidates may
                            // complete connectivity.
                            reportConnectedIfActive()
                        }
                    }
                } catch (e: Exception) {
                    SignalingLog.d { "Error handling routed message type=${routedMessage.messageType} from peer='${routedMessage.peerId}': ${e.message}" }
                    _errorEvent.emit("Failed to handle signaling message: ${e.message}")
                }
            }
        }
    }

    /**
     * Starts collecting data channel messages used for mid-call control (video
     * state, keepalive, hangup and the native re-offer/answer/ICE relay).
     */
    private fun startDataChannelMessageCollector() {
        dataChannelMessageCollectorJob = scope.launch {
            webRTCClient.dataChannelMessages.collect { message ->
                try {
                    // Frames from this collector are tagged DATA_CHANNEL, which is what enables
                    // liveness recording, keepalives and the legacy end marker.
                    handleDataChannelMessage(message, PeerJSInboundChannel.DATA_CHANNEL)
                } catch (e: Exception) {
                    SignalingLog.d { "Error handling data channel message: ${e.message}" }
                }
            }
        }
    }

    /**
     * Handles an inbound data-channel message. Two shapes are accepted:
     *
     * 1. JSON envelope: `{ "contents":{"type":..., "from":..., ...} }`, handled by
     *    [tryParseJsonDataChannelMessage].
     *
     * 2. Legacy string markers: `nativeCallEnded` (data channel only),
     *    `videoStateChanged:<0|1>`, `nativeOffer:<payload>`, `nativeAnswer:<payload>`
     *    and `nativeIceCandidate:<candidate>`.
     *
     * Anything else is ignored.
     */
    internal suspend fun handleDataChannelMessage(message: String, inboundChannel: PeerJSInboundChannel) {
        // The JSON envelope is tried first. A non-null result means it was handled, so no legacy
        // marker is checked.
        if (tryParseJsonDataChannelMessage(message, inboundChannel) != null) {
            return
        }

        // Legacy string markers.
        when {
            message.startsWith("videoStateChanged:") -> {
                // Only the exact text "1" after the first colon means video on.
                // "videoStateChanged:true" or "videoStateChanged:" gives false.
                val hasVideo = message.substringAfter(":") == "1"
                handleRemoteVideoStateChanged(hasVideo)
                return
            }
            message == "nativeCallEnded" -> {
                // The legacy end marker carries no secret and is honored only on the data channel.
                // On other channels it is ignored.
                if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL) {
                    // Prefer the connected peer and fall back to the ringing caller; both may be
                    // null, and the gate gets that null.
                    val remotePeerId = resolvedRemotePeerId ?: pendingCallerPeerId
                    val msg = InboundTerminationGate.InboundTermination.NativeCallEndedLegacy(
                        remotePeerId, null
                    )
                    applyTerminationDecision(
                        terminationGate.evaluate(msg, currentTerminationSnapshot())
                    )
                }
                return
            }
            message.startsWith("nativeOffer:") -> {
                val payload = message.substringAfter("nativeOffer:")
                // The payload may be a JSON object with an "sdp" field or raw SDP. If it is not
                // JSON, the whole payload is used as the SDP.
                try {
                    val json = JSONObject(payload)
                    val sdp = json.optString("sdp", "")
                    handleDcRenegotiationOffer(sdp, secret = null)
                } catch (e: Exception) {
                    handleDcRenegotiationOffer(payload, secret = null)
                }
                return
            }
            message.startsWith("nativeAnswer:") -> {
                val payload = message.substringAfter("nativeAnswer:")
                // Same two payload shapes as nativeOffer: a JSON object with "sdp", or raw SDP
                // text.
                try {
                    val json = JSONObject(payload)
                    val sdp = json.optString("sdp", "")
                    handleDcRenegotiationAnswer(sdp, secret = null)
                } catch (e: Exception) {
                    handleDcRenegotiationAnswer(payload, secret = null)
                }
                return
            }
            message.startsWith("nativeIceCandidate:") -> {
                // Candidate text is passed through unparsed and unchecked for length, unlike the
                // JSON envelope path.
                val candidateData = message.substringAfter("nativeIceCandidate:")
                handleDcIceCandidate(candidateData, secret = null)
                return
            }
        }
    }

    /**
     * Tries to parse a data channel message as a structured JSON envelope. Returns
     * `true` when the message matched a recognized JSON `type` (so the caller can
     * skip the legacy marker path), `null` otherwise.
     */
    private suspend fun tryParseJsonDataChannelMessage(
        message: String,
        inboundChannel: PeerJSInboundChannel
    ): Boolean? {
        // Plain markers such as "nativeCallEnded" are not JSON, so JSONObject throws and the catch
        // returns null, sending them to the legacy path.
        return try {
            val connData = JSONObject(message)
            // Valid JSON without a "contents" object is not an envelope; returning null lets the
            // legacy markers be tried.
            val contents = connData.optJSONObject("contents") ?: return null
            val type = contents.optString("type", "")

            // An unrecognized type returns null, so the caller still tries the legacy markers.
            when (type) {
                "videoStateChanged" -> {
                    val from = contents.optString("from", "")
                    // Liveness is recorded only for data-channel frames from the active call peer;
                    // the video state is applied either way.
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val hasVideo = contents.optBoolean("hasVideo", false)
                    handleRemoteVideoStateChanged(hasVideo)
                    true
                }
                "nativeCallEnded" -> {
                    val from = contents.optString("from", "")
                    // Pass secret + messageData through so the inbound-termination
                    // authorizer can decide.
                    val secret = if (contents.has("secret") && !contents.isNull("secret"))
                        contents.optString("secret")
                    else
                        null
                    val messageData = if (contents.has("messageData") && !contents.isNull("messageData"))
                        contents.optString("messageData")
                    else
                        null
                    // An unauthorized end is dropped, but true is still returned so it never falls
                    // through to the legacy "nativeCallEnded" marker.
                    val authorized = isCallEndedAuthorized(from, secret, messageData, inboundChannel)
                    if (authorized) {
                        val msg = InboundTerminationGate.InboundTermination.NativeCallEndedAuthenticated(
                            from, null
                        )
                        applyTerminationDecision(
                            terminationGate.evaluate(msg, currentTerminationSnapshot())
                        )
                    }
                    true
                }
                "callKeepalivePing" -> {
                    // Data-channel only; a ping from a peer outside the active call or
                    // without a seq is ignored and never answered.
                    if (inboundChannel != PeerJSInboundChannel.DATA_CHANNEL) return true
                    val from = contents.optString("from", "")
                    if (!isCallControlPeerInActiveCall(from)) return true
                    // Long.MIN_VALUE marks a missing or non-numeric seq. A sent seq equal to
                    // Long.MIN_VALUE is therefore treated as missing too.
                    val seq = contents.optLong("seq", Long.MIN_VALUE)
                    if (seq == Long.MIN_VALUE) return true
                    // Liveness is recorded before replying, and the pong echoes the same seq so
                    // the sender can match it.
                    recordInbound(from)
                    sendKeepalivePong(seq)
                    true
                }
                "callKeepalivePong" -> {
                    // A pong with a seq from the active call peer on the data channel
                    // records liveness and is handed to the presence monitor.
                    val seq = contents.optLong("seq", Long.MIN_VALUE)
                    val from = contents.optString("from", "")
                    // These are the same three checks as for a ping in another order; any failure
                    // drops the pong without recording liveness.
                    if (seq == Long.MIN_VALUE) return true
                    if (!isCallControlPeerInActiveCall(from)) return true
                    if (inboundChannel != PeerJSInboundChannel.DATA_CHANNEL) return true
                    recordInbound(from)
                    presenceMonitor?.didReceivePong(from = from, seq = seq)
                    true
                }
                "nativeIceCandidate" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val candidateData = contents.optString("candidate", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    // The candidate must be 1 to 4096 chars and any secret at most 1024. Oversized
                    // frames are dropped silently but still count as handled.
                    if (candidateData.isNotEmpty() &&
                        candidateData.length <= 4096 &&
                        (secret == null || secret.length <= 1024)) {
                        handleDcIceCandidate(candidateData, secret)
                    }
                    true
                }
                "nativeOffer" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val sdp = contents.optString("sdp", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    if (sdp.isNotEmpty()) {
                        handleDcRenegotiationOffer(sdp, secret)
                    }
                    true
                }
                "nativeAnswer" -> {
                    // Record liveness only for data-channel frames from the active call peer.
                    val from = contents.optString("from", "")
                    if (inboundChannel == PeerJSInboundChannel.DATA_CHANNEL && isCallControlPeerInActiveCall(from)) {
                        recordInbound(from)
                    }
                    val sdp = contents.optString("sdp", "")
                    val secret = if (contents.has("secret")) contents.optString("secret") else null
                    if (sdp.isNotEmpty()) {
                        handleDcRenegotiationAnswer(sdp, secret)
                    }
                    true
                }
                else -> null
            }
        } catch (e: Exception) {
            // Not a handled JSON envelope; let the caller fall back to the string markers.
            null
        }
    }

}
