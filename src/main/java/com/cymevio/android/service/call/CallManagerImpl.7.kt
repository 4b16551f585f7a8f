package com.cymevio.android.service.call

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.WebRTCClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class CallManagerImpl @Inject constructor(
    @ApplicationContext
    private val context: Context,
    private val webRTCClient: WebRTCClient,
    private val audioManager: PRVCAudioManager,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val contactRepository: ContactRepository,
    private val incomingCallRinger: IncomingCallRinger,
    private val iceRestartManager: IceRestartManager,
    private val stateMachine: CallStateMachine,
    private val sessionTokens: CallSessionTokenStore,
) : CallManager, WipeLifecycleListener {

    private val _callState = MutableStateFlow(CallState())

    @Volatile
    private var scope = createScope()

    private val _incomingCallEvents = MutableSharedFlow<IncomingCallEvent>(extraBufferCapacity = 1)

    // Elapsed-realtime timestamp of the last ended call, keyed by the stable peer key
    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()

    @Volatile
    private var currentRemoteAlias: String? = null

    @Volatile
    private var currentHasVideo: Boolean = false

    @Volatile
    private var pendingCallerPeerId: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    override suspend fun declineIncomingCall() {
        // The ringer stops in every state. Only a Ringing machine also sends "reject" and moves
        // on.
        incomingCallRinger.stop()
        val currentMachineState = stateMachine.state.value
        if (currentMachineState is CallStateMachine.CallState.Ringing) {
            // A decline is signalled as "reject", not "cancel".
            sendCallControl("reject")
            stateMachine.processEvent(CallStateMachine.CallEvent.LocalHangup)
        }
    }

    override suspend fun endCall() {
        // With no active call, nothing is sent and no end timestamp is recorded, so repeated calls
        // are harmless.
        if (!stateMachine.isCallActive()) {
            Log.w(TAG, "endCall() called but no active call (state=${stateMachine.state.value}), ignoring")
            return
        }
        val currentMachineState = stateMachine.state.value
        if (currentMachineState is CallStateMachine.CallState.Ringing ||
            currentMachineState is CallStateMachine.CallState.Connecting ||
            currentMachineState is CallStateMachine.CallState.Reconnecting
        ) {
            // Before the call is connected, ending sends a "cancel" control message. The
            // DataChannel end notice is only sent from the remaining active states.
            sendCallControl("cancel")
        } else {
            try {
                // Seal the secret with the session call id and ship it through the
                // DataChannel as a `contents` object.
                val myId = peerJSClient.currentPeerId ?: "unknown"
                // The resolved remote id takes precedence over the id stored when the call came
                // in.
                val target = resolvedRemotePeerId ?: pendingCallerPeerId

                val contents = JSONObject().apply {
                    put("type", "nativeCallEnded")
                    put("from", myId)
                    // Attach an authenticated sealed secret only if we know the recipient's
                    // public key AND have a session call id. Otherwise fall back to the
                    // legacy unauthenticated form.
                    if (target != null) {
                        val recipientPublicKeyHex = peerIdGenerator.extractPublicKey(target)
                        if (recipientPublicKeyHex != null) {
                            // The active session's call id is preferred over the outbound one.
                            val activeCallId = sessionTokens.activeCallId(target)
                            val outboundCallId = sessionTokens.outboundCallId(target)
                            val callId = activeCallId ?: outboundCallId
                            // callIdSource only feeds the log line below.
                            val callIdSource = when {
                                activeCallId != null -> "active"
                                outboundCallId != null -> "outbound"
                                else -> "none"
                            }
                            // A null call id yields a null seal, which drops to the legacy form.
                            // Sealing runs on Dispatchers.Default, off the caller's thread.
                            val sealed = callId?.let {
                                withContext(Dispatchers.Default) {
                                    endCallSeal(myId, target, recipientPublicKeyHex, it)
                                }
                            }
                            if (sealed != null) {
                                put("secret", sealed.encryptedSecret)
                                put("messageData", sealed.encryptedMarker)
                            } else {
                                // Only the first 6 characters of the call id are logged.
                                Log.w(TAG, "endCall() seal unavailable (sessionCallId=${callId?.take(6) ?: "null"}, src=$callIdSource) — sending legacy unauthenticated form")
                            }
                        } else {
                            Log.w(TAG, "endCall() recipient public key unavailable — sending legacy unauthenticated form")
                        }
                    }
                }

                val payload = JSONObject().apply {
                    put("id", myId)
                    put("username", JSONObject.NULL)
                    put("contents", contents)
                }

                contents.has("secret") && contents.has("messageData")
                webRTCClient.sendDataChannelMessage(payload.toString())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "endCall() DataChannel send failed", e)
            }
        }
        val target = resolvedRemotePeerId ?: pendingCallerPeerId
        if (target != null) {
            // Elapsed realtime is recorded, so wall-clock changes do not shift it. It is written
            // before LocalHangup so it exists once the machine leaves the call.
            lastCallEndedAtMs[stableKeyForPeer(target)] = SystemClock.elapsedRealtime()
        }
        stateMachine.processEvent(CallStateMachine.CallEvent.LocalHangup)
    }

    override fun toggleMute() {
        val currentMutedState = _callState.value.isMuted
        audioManager.setMuted(!currentMutedState)
        // enableAudio gets the old muted flag, so unmuting (was true) enables the track and muting
        // (was false) disables it. The isMuted value in _callState is not changed here.
        webRTCClient.enableAudio(currentMutedState)
    }

    override fun toggleSpeaker() {
        val currentSpeakerState = _callState.value.isSpeakerOn
        // The tap proposes the opposite route to the audio manager.
        val newRoute = if (currentSpeakerState) {
            com.cymevio.android.service.webrtc.audio.AudioRoute.EARPIECE
        } else {
            com.cymevio.android.service.webrtc.audio.AudioRoute.SPEAKER
        }
        audioManager.propose(com.cymevio.android.service.webrtc.audio.RouteProposal.UserTapped(newRoute))
    }

    override fun toggleVideo() {
        val currentState = _callState.value
        val newVideoState = !currentState.hasVideo
        webRTCClient.enableVideo(newVideoState)
        currentHasVideo = newVideoState
        _callState.value = currentState.copy(hasVideo = newVideoState)
        // Route and encoder adjustments apply only when video is turned on, not when it is turned
        // off.
        if (newVideoState) {
            audioManager.propose(com.cymevio.android.service.webrtc.audio.RouteProposal.VideoBecameActive)
        }
        // Send videoState control message to remote peer (enabled vs disabled) AND
        // renegotiate so the new transceiver direction is negotiated.
        sendVideoStateChanged(newVideoState)
        triggerVideoRenegotiation(newVideoState)
        if (newVideoState) {
            applyVideoEncoderConstraints()
        }
    }

    override fun switchCamera() {
        webRTCClient.switchCamera()
    }

    override fun handleIncomingCall(
        fromPeerId: String,
        hasVideo: Boolean,
        callerAlias: String?
    ) {
        // The pending caller fields are left untouched when a second call is ignored.
        if (stateMachine.isCallActive()) {
            Log.w(TAG, "Already in a call, ignoring incoming call")
            return
        }

        // Store for later accept
        currentHasVideo = hasVideo
        currentRemoteAlias = callerAlias
        pendingCallerPeerId = fromPeerId  // Full PeerJS ID for WebRTC connections

            // Reflect the offered video immediately so the incoming-call UI can render it.
            if (hasVideo) {
                _callState.update { it.copy(showVideo = true) }
            }

        // Continue async lookup in background to get contact details
        scope.launch {
            val senderHashRaw = peerIdGenerator.extractUserHash(fromPeerId)
            // Lookup by name hash is tried first. The instance name is only used when that finds
            // no contact.
            val senderHash = senderHashRaw?.uppercase()
            val instanceId = peerIdGenerator.extractInstanceName(fromPeerId)

            var contact = when {
                senderHash != null -> contactRepository.getContactByNameHash(senderHash)
                else -> null
            }

            if (contact == null && instanceId != null) {
                contact = contactRepository.getContactByInstanceName(instanceId)
            }

            // The identifier falls back from contact id to uppercased sender hash to the raw peer
            // id. The display name falls back from contact name to caller alias to "Unknown".
            val contactIdentifier = contact?.id ?: senderHash ?: fromPeerId
            val displayName = contact?.displayName ?: callerAlias ?: "Unknown"
            currentRemoteAlias = displayName

            // Start a fresh ICE-restart attempt series for this call.
            iceRestartManager.reset(contactIdentifier)

            val transitionSuccess = stateMachine.processEvent(
                CallStateMachine.CallEvent.ReceiveCall(contactIdentifier)
            )
            // If the machine rejects ReceiveCall, nothing rings and no event is emitted, but the
            // pending fields stay set.
            if (!transitionSuccess) {
                Log.e(TAG, "Failed to transition to RINGING state for incoming call")
                return@launch
            }

            // Start ringing after state machine transition
            incomingCallRinger.start()

            val event = IncomingCallEvent(
                contactName = contactIdentifier,
                displayName = displayName,
                hasVideo = hasVideo
            )
            // With replay 0, an event emitted while nobody is collecting is dropped. The single
            // extra buffer slot lets one event wait for a slow collector without suspending.
            _incomingCallEvents.emit(event)

            Log.i(TAG, "Incoming call event emitted for contact: ${contactIdentifier.take(8)}...")
        }
    }

    companion object {
        private const val TAG = "CallManagerImpl"
    }
}
