package com.cymevio.android.service.call

import android.content.Context
import android.util.Log
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.WebRTCClient
import com.cymevio.android.service.webrtc.audio.RouteProposal
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.SessionDescription

@Singleton
class CallManagerImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    private val webRTCClient: WebRTCClient,
    private val audioManager: PRVCAudioManager,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val stateMachine: CallStateMachine,
    private val signalingEncryptor: SignalingEncryptor,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val incomingCallRinger: IncomingCallRinger,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val sessionTokens: CallSessionTokenStore
) : CallManager, WipeLifecycleListener {

    /**
     * These fields are read and written from different threads without a lock, so each is
     * volatile.
     */
    @Volatile private var currentConnectionId: String? = null
    @Volatile private var currentHasVideo: Boolean = false
    @Volatile private var pendingCallerPeerId: String? = null
    @Volatile private var pendingOffer: String? = null
    @Volatile private var deferredSpeakerJob: Job? = null
    @Volatile private lateinit var scope: CoroutineScope

    override suspend fun acceptIncomingCall(hasVideo: Boolean) {
        // The ringer is stopped before any check, so it goes silent even when accepting fails.
        incomingCallRinger.stop()
        try {
            val machineState = stateMachine.state.value
            // Accepting is only valid from Ringing. Any other state fails through the Error path
            // below.
            if (machineState !is CallStateMachine.CallState.Ringing) {
                throw CallException("No incoming call to accept: current state is $machineState")
            }

            val callerPeerId = pendingCallerPeerId ?: throw CallException("No caller peer ID available")
            val targetPeerId = currentPeerIdFor(callerPeerId)
            val offer = pendingOffer ?: throw CallException("No pending offer available")
            val connectionId = currentConnectionId ?: throw CallException("No connection ID available")

            currentHasVideo = hasVideo

            requireSignalingConnected()

            audioManager.forceResetMode()
            audioManager.requestAudioFocus()
            audioManager.setCallMode(true)
            audioManager.propose(RouteProposal.CallStarted(hasVideo))

            peerDiscoveryService.setCallMode(true)

            val forceRelayOnly = userPreferencesRepository.forceRelayOnly.first()
            webRTCClient.initialize(context, enableAudio = true, enableVideo = hasVideo, forceRelayOnly = forceRelayOnly)

            setupIceConnectionCallback()
            startIceCandidateForwarding(targetPeerId)
            startRemoteVideoTrackObserver()

            // Arm the video gate before createAnswer.
            webRTCClient.enableVideoSync(hasVideo)

            webRTCClient.enableAudio(true)

            val remoteDescription = SessionDescription(SessionDescription.Type.OFFER, offer)
            val answer = webRTCClient.createAnswer(remoteDescription, hasVideo)

            audioManager.propose(RouteProposal.AudioIORestarted)

            // Without the peer's key the call is aborted and no answer is sent.
            val encryptionKey = peerIdGenerator.extractPublicKey(targetPeerId)
                ?: throw CallException("Call aborted: peer encryption key unavailable")

            val encryptedAnswer = signalingEncryptor.encryptSdp(answer.description, encryptionKey)
                ?: throw CallException("Call aborted: answer SDP encryption failed")

            peerJSClient.sendAnswer(
                targetPeerId,
                encryptedAnswer.encryptedData,
                connectionId,
                mediaConnectionLabel = "media",
                encryptedKey = encryptedAnswer.encryptedKey,
                callSessionId = sessionTokens.activeCallId(targetPeerId)
            )

            stateMachine.processEvent(CallStateMachine.CallEvent.CallAccepted)

            // The offer is cleared only after the answer is sent and the event processed. A failed
            // accept leaves it in place.
            pendingOffer = null

            if (hasVideo) {
                // Cancel any earlier loop so only one re-apply job runs at a time.
                deferredSpeakerJob?.cancel()
                deferredSpeakerJob = scope.launch {
                    // Re-applies the loudspeaker every 250 ms for at most 48 ticks (48 × 250 ms =
                    // 12 s), but only while the state is Connecting. The loop ends the first time
                    // it finds any other state.
                    repeat(48) {
                        delay(250L)
                        if (stateMachine.state.value is CallStateMachine.CallState.Connecting) {
                            try {
                                webRTCClient.setSpeakerOn()
                            } catch (e: Exception) {
                                Log.w(TAG, "Deferred loudspeaker re-apply failed", e)
                            }
                        } else {
                            return@launch
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including the checks above, moves the state machine to Error
            // before the wrapped exception is rethrown.
            Log.e(TAG, "Failed to accept incoming call", e)
            stateMachine.processEvent(CallStateMachine.CallEvent.Error(e.message ?: "Unknown error"))
            throw CallException("Failed to accept call", e)
        }
    }

    companion object {
        private const val TAG = "CallManagerImpl"
    }
}
