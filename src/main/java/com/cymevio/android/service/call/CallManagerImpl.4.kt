package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.ContactCallAvailability
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Call lifecycle coordinator implementing [CallManager].
 */
@Singleton
class CallManagerImpl @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val webRTCClient: WebRTCClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val stateMachine: CallStateMachine,
    private val signalingEncryptor: SignalingEncryptor,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val iceRestartManager: IceRestartManager,
    private val sessionTokens: CallSessionTokenStore
) : CallManager, WipeLifecycleListener {

    /**
     * Emissions go through tryEmit, which never suspends here: once two events are buffered, the
     * oldest is dropped to make room. With no subscriber, an event is discarded rather than kept
     * for a later one.
     */
    private val _unavailableCallEvents = MutableSharedFlow<UnavailableCallEvent>(
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    @Volatile
    private var currentConnectionId: String? = null

    @Volatile
    private var currentHasVideo: Boolean = false

    @Volatile
    private var pendingCallerPeerId: String? = null

    /**
     * The remote peer ID resolved for the current call. When set, it is
     * preferred over [pendingCallerPeerId] as the signaling target.
     */
    @Volatile
    private var resolvedRemotePeerId: String? = null

    /**
     * Attempt ICE restart with backoff delays supplied by [IceRestartManager].
     *
     * - After 2 failed attempts: reconfigure as relay-only (TURN-only)
     * - After max attempts: transition to Error("ICE restart failed after max attempts")
     */
    private suspend fun attemptIceRestart() {
        // With no current contact there is no call to restart, so this returns without any event.
        val contactId = stateMachine.currentContactId ?: return

        // ICE restart cannot exchange SDP without a signaling channel. If
        // signaling is down, wait up to 30s for it to recover instead of
        // running the backoff against a send path that cannot succeed.
        if (!peerJSClient.isConnected()) {
            Log.w(TAG, "ICE restart deferred: signaling not connected (state=${peerJSClient.connectionState.value})")
            // withTimeoutOrNull yields null on timeout. first() returns as soon as CONNECTED is
            // observed, including a value already current.
            val signalingRecovered = withTimeoutOrNull(30_000L) {
                peerJSClient.connectionState.first { it == ConnectionState.CONNECTED }
            }
            if (signalingRecovered == null) {
                // Only report an error if the call is still stuck in
                // Reconnecting; the connection may have recovered on its own
                // while we were waiting.
                val currentState = stateMachine.state.value
                // The timeout counts as a failure only while the call is still Reconnecting.
                // Otherwise the call already left that state, and an Error event would override
                // the newer state.
                if (currentState !is CallStateMachine.CallState.Reconnecting) {
                    Log.i(TAG, "ICE restart wait expired but state already recovered (now=${currentState::class.simpleName}) — silent return")
                    return
                }
                Log.e(TAG, "ICE restart aborted: signaling did not recover within 30s")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("Signaling unavailable")
                )
                return
            }
            Log.i(TAG, "Signaling recovered, proceeding with ICE restart")
        }

        // The attempt is counted only after signaling is confirmed up. A 30s signaling wait that
        // times out never consumes a restart attempt. A null result means the attempt budget is
        // spent.
        val delayMs = iceRestartManager.onIceFailure(contactId)

        if (delayMs == null) {
            // Max attempts exceeded
            Log.e(TAG, "ICE restart max attempts exceeded")
            stateMachine.processEvent(
                CallStateMachine.CallEvent.Error("ICE restart failed after max attempts")
            )
            return
        }

        // Run a discovery tick before the backoff delay. A failure here is
        // only logged; the restart continues either way.
        try {
            peerDiscoveryService.discoverNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Discovery during ICE backoff failed", e)
        }

        delay(delayMs)

        // State could have transitioned during the delay (e.g. user cancelled).
        // Re-check before switching PeerConnection mode or sending ICE restart offer.
        if (stateMachine.state.value !is CallStateMachine.CallState.Reconnecting) {
            Log.i(TAG, "ICE restart aborted: state left Reconnecting during backoff (now=${stateMachine.state.value::class.simpleName})")
            return
        }

        // After 2 failed attempts, reconfigure as relay-only
        if (iceRestartManager.shouldFallbackToRelay(contactId)) {
            Log.i(TAG, "ICE relay fallback after 2 failed attempts")
            // This runs before the offer is created, so the restart offer is built under the
            // relay-only configuration.
            webRTCClient.reconfigureAsRelayOnly()
        }

        // Create new ICE restart offer
        try {
            val offer = webRTCClient.createIceRestartOffer()
            // Signal to the resolved remote peer ID, or the caller's peer ID;
            // fall back to contactId only when neither is known.
            val remotePeerIdForSignaling = resolvedRemotePeerId
                ?: pendingCallerPeerId
                ?: contactId
            // Encrypt ICE restart offer SDP for the recipient's public key
            val recipientPublicKey = peerIdGenerator.extractPublicKey(remotePeerIdForSignaling)
            // Without a key taken from the chosen peer ID, the offer cannot be encrypted, so the
            // call errors out instead of sending.
            if (recipientPublicKey == null) {
                Log.e(TAG, "ICE restart aborted: peer encryption key unavailable")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("ICE restart failed: peer encryption key unavailable")
                )
                return
            }
            val encrypted = signalingEncryptor.encryptSdp(offer.description, recipientPublicKey)
            // A null result aborts the restart, so the offer SDP is never sent unencrypted.
            if (encrypted == null) {
                Log.e(TAG, "ICE restart offer SDP encryption failed — aborting to prevent plaintext leak")
                stateMachine.processEvent(
                    CallStateMachine.CallEvent.Error("ICE restart failed: SDP encryption error")
                )
                return
            }

            val encryptedSdp = encrypted.encryptedData
            val encryptedMessage = encrypted.encryptedKey
            // The connection ID is created once and stored, so later restarts for the same call
            // send the same ID.
            val connectionId = currentConnectionId ?: java.util.UUID.randomUUID().toString()
                .also { currentConnectionId = it }
            // The active call ID for this peer is preferred, then the outbound one.
            val callId = sessionTokens.activeCallId(remotePeerIdForSignaling)
                ?: sessionTokens.outboundCallId(remotePeerIdForSignaling)
            peerJSClient.sendOffer(
                remotePeerId = remotePeerIdForSignaling,
                encryptedOfferSdp = encryptedSdp,
                connectionId = connectionId,
                metadata = "media",
                encryptedMessage = encryptedMessage,
                hasVideo = currentHasVideo,
                callId = callId,
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "ICE restart failed", e)
            stateMachine.processEvent(
                CallStateMachine.CallEvent.Error("ICE restart failed: ${e.message}")
            )
        }
    }

    // --- Public API ---

    @Throws(CallException::class)
    override suspend fun initiateOutgoingCall(contactId: String, hasVideo: Boolean) {
        // Only the first 8 characters of the contact ID reach the log.
        Log.i(TAG, "Initiating outgoing call to: ${contactId.take(8)}..., hasVideo: $hasVideo")
        startOutgoingCall(contactId, hasVideo)
    }

    /**
     * Defense-in-depth gate that refuses an outgoing call unless the target
     * contact is mutually verified and currently reachable.
     *
     * Returns `true` if the call must be refused, `false` if it may proceed.
     * On refusal, enqueues an [UnavailableCallEvent] describing the reason.
     */
    private suspend fun gateRefusesOutgoingCall(contactId: String): Boolean {
        // Any lookup failure refuses the call and is reported as UNKNOWN. Cancellation is rethrown
        // so the caller's scope can still stop this coroutine.
        val contact = try {
            contactRepository.getContact(contactId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact lookup error " +
                    "${e.javaClass.simpleName} for ${contactId.take(8)}...",
                e
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNKNOWN)
            )
            return true
        }
        if (contact == null) {
            // Contact unknown to this device: reported as UNKNOWN rather than UNVERIFIED.
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact not found ${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNKNOWN)
            )
            return true
        }
        val availability = ContactCallAvailability.from(contact)
        if (!availability.callsEnabled) {
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact not mutually verified " +
                    "${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.UNVERIFIED)
            )
            return true
        }
        // Verification is checked before reachability. A contact that is both unverified and
        // offline is therefore reported as UNVERIFIED, not OFFLINE.
        if (availability.shouldToastOnTap) {
            Log.w(
                TAG,
                "[GATE-P1-FLOW] refusing outgoing call: contact offline ${contactId.take(8)}..."
            )
            _unavailableCallEvents.tryEmit(
                UnavailableCallEvent(contactId, UnavailableCallReason.OFFLINE)
            )
            return true
        }
        return false
    }

}
