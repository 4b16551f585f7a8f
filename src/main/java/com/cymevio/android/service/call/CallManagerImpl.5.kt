package com.cymevio.android.service.call

import android.content.Context
import android.util.Log
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.WebRTCClient
import com.cymevio.android.service.webrtc.audio.RouteProposal
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Runs outgoing call setup: discovery, peer identity check, state transition, WebRTC and audio
 * setup, and the encrypted offer.
 */
@Singleton
class CallManagerImpl @Inject constructor(
    private val context: Context,
    internal val webRTCClient: WebRTCClient,
    internal val audioManager: PRVCAudioManager,
    internal val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    internal val stateMachine: CallStateMachine,
    private val iceRestartManager: IceRestartManager,
    private val signalingEncryptor: SignalingEncryptor,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val ringbackTonePlayer: RingbackTonePlayer,
    private val callSetupTelemetry: CallSetupTelemetry,
    internal val userPreferencesRepository: UserPreferencesRepository,
    internal val callEndedAuth: CallEndedAuth,
    private val sessionTokens: CallSessionTokenStore,
) : CallManager, WipeLifecycleListener {

    @Volatile
    internal var currentConnectionId: String? = null

    @Volatile
    private var currentHasVideo = false

    @Volatile
    private var currentRemoteAlias: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    // One expire+retry attempt per call; reset at the start of each outgoing call.
    private val expireRetried = java.util.concurrent.atomic.AtomicBoolean(false)

    override suspend fun startOutgoingCall(contactId: String, hasVideo: Boolean) {
        try {
            Log.i(TAG, "Starting outgoing call to: ${contactId.take(8)}..., hasVideo: $hasVideo")
            // A refused call returns here before telemetry begins, so no telemetry is started for
            // it.
            if (gateRefusesOutgoingCall(contactId)) return
            callSetupTelemetry.begin()
            iceRestartManager.reset(contactId)  // Clean restart state for fresh call

            // Store call type
            currentHasVideo = hasVideo

            // The contact may be missing, which leaves the alias null.
            val contact = contactRepository.getContact(contactId)
            currentRemoteAlias = contact?.displayName

            // Reset the per-call expire+retry capability so a fresh call gets a new attempt.
            expireRetried.set(false)

            // Refresh discovery before resolving the peer ID; on failure, fall back to cached data.
            try {
                android.util.Log.d(TAG, "Pre-call discoverNow() starting")
                peerDiscoveryService.discoverNow()
                android.util.Log.d(TAG, "Pre-call discoverNow() completed")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so the generic handler below cannot treat it as a
                // discovery failure.
                throw e
            } catch (e: Exception) {
                android.util.Log.w(TAG, "Pre-call discovery failed, proceeding with cached data", e)
            }

            android.util.Log.d(TAG, "Resolving peer ID for contact: ${contactId.take(8)}...")
            val remotePeerId = resolveRemotePeerId(contactId)
            android.util.Log.d(TAG, "Resolved peer ID: ${remotePeerId?.take(8) ?: "NULL"}")

            if (remotePeerId == null) {
                throw CallException("Cannot resolve peer ID for contact: $contactId")
            }

            // Validate that the resolved peer ID's instanceName matches the one stored
            // for this contact; abort before sending a signaling offer on a mismatch.
            val storedInstanceName = contactRepository.getContact(contactId)?.instanceName
            // The check runs only when the contact has a stored instanceName and one can be
            // extracted from the resolved ID; otherwise the call proceeds unchecked.
            if (storedInstanceName != null) {
                val resolvedInstanceName = peerIdGenerator.extractInstanceName(remotePeerId)
                if (resolvedInstanceName != null && resolvedInstanceName != storedInstanceName) {
                    android.util.Log.w(TAG, "SECURITY: Peer instanceName mismatch — " +
                        "expected=${storedInstanceName.take(8)}... got=${resolvedInstanceName.take(8)}...")
                    throw CallException("Peer identity validation failed")
                }
            }
            // Set only after the identity check passes; the catch block uses it to clear the
            // outbound session token.
            resolvedRemotePeerId = remotePeerId

            // InitiateCall carries no connectionId; the UUID is generated only after
            // processEvent() succeeds.
            val success = stateMachine.processEvent(
                CallStateMachine.CallEvent.InitiateCall(contactId = contactId)
            )
            if (!success) {
                throw CallException("Cannot start call: invalid state ${stateMachine.state.value}")
            }

            // Generated only after the state machine accepts InitiateCall, so a refused transition
            // leaves the previous connection ID untouched.
            currentConnectionId = java.util.UUID.randomUUID().toString()
            android.util.Log.d(TAG, "State transitioned to CONNECTING, connectionId=${currentConnectionId?.take(8)}")

            // Register the outbound session token for this peer.
            val sessionCallId = callEndedAuth.generateCallId()
            sessionTokens.setOutbound(remotePeerId, sessionCallId)

            // Checked before WebRTC is initialized and audio focus is taken, so a failure here
            // happens before those resources are set up.
            requireSignalingConnected()
            // first() reads the preference's current value once; a later change does not affect
            // this call.
            val forceRelay = userPreferencesRepository.getForceRelayOnly().first()
            webRTCClient.initialize(context, hasVideo = hasVideo, forceRelayOnly = forceRelay)
            callSetupTelemetry.mark("webrtc_initialized")

            // Set up ICE connection callback
            setupIceConnectionCallback()

            // Set up ICE candidate forwarding
            startIceCandidateForwarding(remotePeerId)

            // Set up remote video track observer
            startRemoteVideoTrackObserver()

            // Audio focus, call mode, route proposal and ringback.
            audioManager.requestAudioFocus()
            audioManager.setCallMode(true)
            audioManager.propose(RouteProposal.CallStarted(isVideo = hasVideo))
            ringbackTonePlayer.start()

            // Put peer discovery into call mode.
            peerDiscoveryService.setCallMode(true)

            // Video sync is enabled only when the call has video.
            webRTCClient.enableVideoSync(hasVideo)  // sync only for video calls
            webRTCClient.enableAudio(true)

            // Create and send SDP offer
            val offer = webRTCClient.createOffer()

            callSetupTelemetry.mark("sdp_offer_created")

            // Encrypt offer SDP using the recipient's public key (extracted from peerId)
            val recipientPublicKey = peerIdGenerator.extractPublicKey(remotePeerId)
                ?: throw CallException("Call aborted: peer encryption key unavailable")
            // A null result aborts the call, so the offer is never sent unencrypted.
            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientPublicKey)
                ?: throw CallException("Call aborted: offer SDP encryption failed")
            // The encrypted payload goes in the sdp field and the encrypted key in the
            // encryptedSdp field.
            val offerSdp = encrypted.encryptedData
            val offerMsg = encrypted.encryptedKey

            // Send offer via PeerJS (with connection ID and call type)
            peerJSClient.sendOffer(
                toPeerId = remotePeerId,
                sdp = offerSdp,
                connectionId = currentConnectionId
                    ?: java.util.UUID.randomUUID().toString().also { currentConnectionId = it },
                message = "media",
                encryptedSdp = offerMsg,
                isVideo = currentHasVideo,       // Tell receiver if this is a video call
                callId = sessionCallId,
            )

            callSetupTelemetry.mark("sdp_offer_sent")

        } catch (e: kotlinx.coroutines.CancellationException) {
            // A cancelled call setup is rethrown, not converted into a call error.
            throw e
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Failed to start outgoing call", e)
            callSetupTelemetry.cancel()
            // Clear the outbound session token of the failed call.
            resolvedRemotePeerId?.let(sessionTokens::clearOutbound)
            resolvedRemotePeerId = null
            // Clear call context before the state machine error
            stateMachine.processEvent(CallStateMachine.CallEvent.Error(e.message ?: "Unknown error"))
            throw CallException("Failed to start call", e)
        }
    }
}
