package com.cymevio.android.service.identity

import android.util.Log
import com.cymevio.android.domain.events.IdentityRotationEvent
import com.cymevio.android.domain.events.IdentityRotationEventEmitter
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.InstancePeerProgressEvent
import com.cymevio.android.domain.model.InstanceStuckEvent
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.InstancePeerProgressEmitter
import com.cymevio.android.domain.repository.InstanceStuckEmitter
import com.cymevio.android.domain.repository.PeerHandshakeStateCleaner
import com.cymevio.android.domain.repository.ReplayNonceRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.service.auditor.ResponderInboundGauge
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.service.encryption.VerificationCrypto
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.MessagingProtocol
import com.cymevio.android.util.KeyFormatUtils
import com.cymevio.android.util.hexToByteArray
import com.cymevio.android.util.toHex
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "BilateralHandshake"

/**
 * Mutual verification: once a contact has reached S3 (trusted, keys exchanged), each side proves
 * to the other that it pinned the other's public key.
 *
 * - Offer (a99=4): session id derived from both instance hashes and the epoch day, a fresh nonce
 *   A, the fingerprint of the peer key as pinned here, and a PSS signature over them
 *   ([VerificationCrypto.buildSignedBytesOffer]). It is resent by [SoftRetryJob] until acked or
 *   until the 60 s grace window ends (hard timeout: a strike and a circuit-breaker tick).
 * - Ack (a99=5): the responder checks the offer (pin of its own key, session id, signature, replay)
 *   and answers with nonce B, its pin of the offerer's key and a signature
 *   ([VerificationCrypto.buildSignedBytesAck]). A valid ack moves the offerer to S4: the ack is
 *   stored, timeouts and problems are cleared and S4 is announced.
 * - Key continuity (a99=7): a peer announces a new public key signed with its pinned one; the pin
 *   moves to the new key.
 *
 * Envelopes travel as text messages on the messaging data channel; the per-peer offer state
 * follows [VerificationStateMachine].
 */
@Singleton
class BilateralHandshakeService @Inject constructor(
    internal val contactRepository: ContactRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val userRepository: UserRepository,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val encryptionService: EncryptionService,
    internal val verificationCrypto: VerificationCrypto,
    private val messagingProtocol: MessagingProtocol,
    private val messagingConnectionManager: dagger.Lazy<MessagingConnectionManager>,
    private val codeRotationProvider: CodeRotationProvider,
    private val instancePeerProgressEmitter: InstancePeerProgressEmitter,
    private val verificationFailureDedupCleaner: VerificationFailureDedupCleaner,
    private val instanceStuckEmitter: InstanceStuckEmitter,
    private val verificationProgressTracker: dagger.Lazy<VerificationProgressTracker>,
    internal val auditNarrator: VerificationAuditing,
    private val replayNonceRepository: ReplayNonceRepository,
    private val identityRotationEmitter: IdentityRotationEventEmitter,
    private val responderInboundGauge: ResponderInboundGauge,
) : PeerHandshakeStateCleaner, WipeLifecycleListener {

    /** Our own side of the handshake: upper-cased SHA-256 of the instance id, and birth date. */
    data class Identity(val instanceHash: String, val createdAt: Long)

    /** An offer sent and not yet acked, keyed in [pendingOffers] by the peer's instance hash. */
    internal data class PendingOffer(
        val contactId: String,
        val sidHex: String,
        val nonceAHex: String,
        val firstSentAtMs: Long,
        val auditAttemptId: UUID,
    )

    /** Guards [pendingOffers], [states] and [retryJobs]. */
    internal val mutex = Mutex()
    internal val pendingOffers = HashMap<String, PendingOffer>()
    private val states = HashMap<String, VerificationStateMachine.State>()
    private val retryJobs = HashMap<String, Job>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val random = SecureRandom()

    companion object {
        /** Pauses between resends of a pending offer; the grace window ends 60 s after the first send. */
        val SOFT_RETRY_SCHEDULE_MS = longArrayOf(2_000L, 4_000L, 8_000L)

        /** How long a seen (session, nonce) pair is remembered; session ids change daily. */
        private const val REPLAY_TTL_MS = 2L * 24 * 60 * 60 * 1000

        /** Waits up to 50 × 100 ms for the data channel before an envelope is given up on. */
        private const val CHANNEL_WAIT_STEPS = 50
        private const val NONCE_BYTES = 16
        private const val KEYROT_REPLAY_SID = "keyrot"
    }

    /**
     * Starts the handshake with [contact] (S3 → S3_OfferSent): sends a signed offer and arms the
     * soft-retry job. Does nothing while an offer to the same instance is pending, while the
     * circuit breaker is open, or when the contact has no instance name or public key.
     */
    suspend fun onReachedS3(contact: Contact) {
        val peer = contact.instanceName?.uppercase()
        val peerPublicKey = contact.publicKey
        if (peer.isNullOrBlank() || peerPublicKey.isNullOrBlank()) {
            Log.w(TAG, "S3 skipped: no instance name or public key for ${contact.id.take(8)}")
            return
        }
        if (HandshakePolicy.isCircuitOpen(contact.consecutiveTimeouts)) {
            Log.w(TAG, "S3 skipped: circuit open for ${peer.take(8)}")
            return
        }
        val identity = currentIdentity() ?: return
        val attemptId = auditNarrator.startAttempt(codeRotationActive = codeRotationProvider.isHandshakePending.value)
        auditNarrator.recordPeerHashPrefix(attemptId, peer)
        val now = System.currentTimeMillis()
        val sidHex = verificationCrypto.sidDerivation(identity.instanceHash, peer, verificationCrypto.currentEpochDay(now))
        val started = mutex.withLock {
            if (pendingOffers.containsKey(peer)) return@withLock null
            val result = VerificationStateMachine.transition(
                VerificationStateMachine.State.S3Verified,
                VerificationStateMachine.Event.StartHandshake(sidHex, newNonceHex(), now),
            )
            val offer = result.newState as VerificationStateMachine.State.S3OfferSent
            states[peer] = offer
            pendingOffers[peer] = PendingOffer(contact.id, offer.sidHex, offer.nonceAHex, offer.firstSentAtMs, attemptId)
            result
        }
        if (started == null) {
            auditNarrator.recordStep(attemptId, VerificationStepKind.S3_REACHED_SUPPRESSED_ALREADY_PENDING, contactId = contact.id)
            auditNarrator.finishAbandoned(attemptId)
            return
        }
        auditNarrator.recordStep(attemptId, VerificationStepKind.S3_REACHED, contactId = contact.id)
        auditNarrator.recordCorrelationFromSid(attemptId, sidHex)

        val pinFingerprint = verificationCrypto.fingerprint(peerPublicKey)
        for (effect in started.effects) {
            if (effect !is VerificationStateMachine.Effect.SendOffer) continue
            val sigA = try {
                signHex(verificationCrypto.buildSignedBytesOffer(effect.sidHex, effect.nonceAHex, identity.instanceHash, peer, pinFingerprint))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "offer not signed: ${e.message}")
                clearPendingOffer(peer)
                auditNarrator.finishWithFailure(attemptId, FailureClass.SIGNING_PRIVATE_KEY_UNAVAILABLE)
                return
            }
            sendVerifyOffer(contact.id, peerPublicKey, identity.instanceHash, identity.createdAt, effect.sidHex, effect.nonceAHex, pinFingerprint, sigA)
            auditNarrator.recordStep(attemptId, VerificationStepKind.VERIFY_OFFER_SENT, contactId = contact.id)
            val job = scope.launch { SoftRetryJob(this@BilateralHandshakeService, contact, identity, sigA, attemptId, peer).execute() }
            mutex.withLock { if (pendingOffers.containsKey(peer)) retryJobs[peer] = job else job.cancel() }
        }
    }

    /** Responder side: checks an offer from [senderHash] and answers it with a signed ack. */
    suspend fun handleIncomingOffer(senderHash: String, params: Map<String, String>, connectionContactId: String?) {
        responderInboundGauge.onOfferStarted()
        try {
            val peer = senderHash.uppercase()
            val contact = findPeerContact(peer, connectionContactId)
            val peerPublicKey = contact?.publicKey
            if (contact == null || peerPublicKey.isNullOrBlank()) {
                Log.w(TAG, "offer from unknown peer ${peer.take(8)} dropped (${FailureClass.PEER_INSTANCE_NOT_FOUND_IN_DB})")
                return
            }
            val sidHex = params.hexField(MessagingProtocol.KEY_VERIFY_SID)
            val nonceAHex = params.hexField(MessagingProtocol.KEY_VERIFY_NONCE_A)
            val pin = params.hexField(MessagingProtocol.KEY_VERIFY_PIN_FINGERPRINT)
            val sigA = params.hexField(MessagingProtocol.KEY_VERIFY_SIG_A)
            if (sidHex == null || nonceAHex == null || pin == null || sigA == null) {
                Log.w(TAG, "offer from ${peer.take(8)} dropped (${FailureClass.MALFORMED_HEX_FIELD})")
                return
            }
            val identity = currentIdentity() ?: return
            // Peers pin our key as the hex of our peer id; the preferences hold it in Base64.
            val myPublicKey = KeyFormatUtils.base64ToHex(userPreferencesRepository.userPreferences.first().publicKey)
            // The offerer must have pinned our current key.
            if (!pin.equals(verificationCrypto.fingerprint(myPublicKey), ignoreCase = true)) {
                Log.w(TAG, "offer from ${peer.take(8)} dropped (${FailureClass.PIN_FINGERPRINT_MISMATCH})")
                return
            }
            if (!sidInWindow(sidHex, identity.instanceHash, peer)) {
                Log.w(TAG, "offer from ${peer.take(8)} dropped (${FailureClass.SID_EPOCH_SKEW_OUT_OF_WINDOW})")
                return
            }
            // Signed by the offerer with its own hash first.
            val signed = verificationCrypto.buildSignedBytesOffer(sidHex, nonceAHex, peer, identity.instanceHash, pin)
            if (!verifyHex(signed, sigA, peerPublicKey)) {
                Log.w(TAG, "offer from ${peer.take(8)} dropped (${FailureClass.PSS_SIGNATURE_VERIFY_FAILED})")
                return
            }
            // A resent offer (same session and nonce) is answered again, since our first ack may
            // have been lost; only first sightings are recorded.
            if (replayNonceRepository.isSeen(peer, sidHex, nonceAHex)) {
                val pending = mutex.withLock { pendingOffers.containsKey(peer) }
                Log.d(TAG, "offer repeat from ${peer.take(8)} (${classifyReplay(pending, contact.lastAckReceivedAt)}), re-acking")
            } else {
                replayNonceRepository.recordSeen(peer, sidHex, nonceAHex, System.currentTimeMillis(), REPLAY_TTL_MS)
            }
            val nonceBHex = newNonceHex()
            val myPin = verificationCrypto.fingerprint(peerPublicKey)
            // Hashes in offerer-first order, as the offerer rebuilds them.
            val sigB = signHex(verificationCrypto.buildSignedBytesAck(sidHex, nonceAHex, nonceBHex, peer, identity.instanceHash, myPin))
            sendEnvelope(contact.id, peerPublicKey, identity, linkedMapOf(
                MessagingProtocol.KEY_MESSAGE_TYPE to MessagingProtocol.VERIFY_ACK_TYPE,
                MessagingProtocol.KEY_VERIFY_SID to sidHex,
                MessagingProtocol.KEY_VERIFY_NONCE_A to nonceAHex,
                MessagingProtocol.KEY_VERIFY_NONCE_B to nonceBHex,
                MessagingProtocol.KEY_VERIFY_PIN_FINGERPRINT to myPin,
                MessagingProtocol.KEY_VERIFY_SIG_B to sigB,
            ))
            // The peer has reached S3 with us; run our own direction too if it is still open.
            if (contact.isMutuallyVerified && contact.lastAckReceivedAt == null) onReachedS3(contact)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "offer handling failed: ${e.message}")
        } finally {
            responderInboundGauge.onOfferFinished()
        }
    }

    /** Offerer side: a valid ack for the pending offer moves the peer to S4. */
    suspend fun handleIncomingAck(senderHash: String, params: Map<String, String>, connectionContactId: String?) {
        try {
            val peer = senderHash.uppercase()
            val contact = findPeerContact(peer, connectionContactId) ?: return
            val peerPublicKey = contact.publicKey ?: return
            val sidHex = params.hexField(MessagingProtocol.KEY_VERIFY_SID)
            val nonceAHex = params.hexField(MessagingProtocol.KEY_VERIFY_NONCE_A)
            val nonceBHex = params.hexField(MessagingProtocol.KEY_VERIFY_NONCE_B)
            val pin = params.hexField(MessagingProtocol.KEY_VERIFY_PIN_FINGERPRINT)
            val sigB = params.hexField(MessagingProtocol.KEY_VERIFY_SIG_B)
            if (sidHex == null || nonceAHex == null || nonceBHex == null || pin == null || sigB == null) {
                Log.w(TAG, "ack from ${peer.take(8)} dropped (${FailureClass.MALFORMED_HEX_FIELD})")
                return
            }
            val (pending, result) = mutex.withLock {
                val offer = pendingOffers[peer] ?: return@withLock null to null
                val state = states[peer] ?: VerificationStateMachine.State.S3OfferSent(offer.sidHex, offer.nonceAHex, offer.firstSentAtMs)
                offer to VerificationStateMachine.transition(state, VerificationStateMachine.Event.AckReceived(sidHex, nonceAHex))
            }
            if (pending == null || result == null) {
                Log.d(TAG, "ack from ${peer.take(8)} without pending offer (${classifyReplay(false, contact.lastAckReceivedAt)})")
                return
            }
            if (result.newState !is VerificationStateMachine.State.S4MutuallyConfirmed) {
                Log.w(TAG, "ack from ${peer.take(8)} does not match the pending session")
                return
            }
            val identity = currentIdentity() ?: return
            // Peers pin our key as the hex of our peer id; the preferences hold it in Base64.
            val myPublicKey = KeyFormatUtils.base64ToHex(userPreferencesRepository.userPreferences.first().publicKey)
            if (!pin.equals(verificationCrypto.fingerprint(myPublicKey), ignoreCase = true)) {
                Log.w(TAG, "ack from ${peer.take(8)} dropped (${FailureClass.PIN_FINGERPRINT_MISMATCH})")
                return
            }
            val signed = verificationCrypto.buildSignedBytesAck(sidHex, nonceAHex, nonceBHex, identity.instanceHash, peer, pin)
            if (!verifyHex(signed, sigB, peerPublicKey)) {
                Log.w(TAG, "ack from ${peer.take(8)} dropped (${FailureClass.PSS_SIGNATURE_VERIFY_FAILED})")
                return
            }
            if (replayNonceRepository.isSeen(peer, sidHex, nonceBHex)) {
                Log.w(TAG, "ack from ${peer.take(8)} dropped (${classifyReplay(true, contact.lastAckReceivedAt)})")
                return
            }
            replayNonceRepository.recordSeen(peer, sidHex, nonceBHex, System.currentTimeMillis(), REPLAY_TTL_MS)

            val job = mutex.withLock {
                states[peer] = result.newState
                pendingOffers.remove(peer)
                retryJobs.remove(peer)
            }
            if (result.effects.any { it is VerificationStateMachine.Effect.PersistAckAndEmit }) {
                val firstS4 = contact.lastAckReceivedAt == null
                contactRepository.recordAckReceived(contact.id, System.currentTimeMillis(), nonceBHex)
                contactRepository.resetConsecutiveTimeouts(contact.id)
                InstancePeerProgressEvent.create(peer)?.let { instancePeerProgressEmitter.emitS4Confirmed(it) }
                contact.code?.let { verificationFailureDedupCleaner.clearForCode(it) }
                // Each peer that completes verification for the first time counts as one use of our code.
                if (firstS4) codeRotationProvider.rotateAfterVerification()
                auditNarrator.recordStep(pending.auditAttemptId, VerificationStepKind.VERIFY_ACK_RECEIVED, contactId = contact.id)
                auditNarrator.recordStep(pending.auditAttemptId, VerificationStepKind.S4_REACHED, contactId = contact.id)
                auditNarrator.recordPeerS4Confirmed(pending.auditAttemptId, true)
                auditNarrator.finishWithSuccess(pending.auditAttemptId, firstS4ForThisPeer = firstS4)
                Log.i(TAG, "S4 reached with ${peer.take(8)}")
            }
            job?.cancel()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "ack handling failed: ${e.message}")
        }
    }

    /** A peer announces a new public key signed with the one pinned here; the pin moves to it. */
    suspend fun handleKeyContinuity(senderHash: String, params: Map<String, String>, connectionContactId: String?) {
        try {
            val peer = senderHash.uppercase()
            val contact = findPeerContact(peer, connectionContactId) ?: return
            val oldPublicKey = contact.publicKey
            val newPublicKey = params[MessagingProtocol.KEY_KEYROT_NEW_PUBKEY]
            val nonceHex = params.hexField(MessagingProtocol.KEY_KEYROT_NONCE)
            val sig = params.hexField(MessagingProtocol.KEY_KEYROT_SIG)
            if (oldPublicKey.isNullOrBlank() || newPublicKey.isNullOrBlank() || nonceHex == null || sig == null) return
            if (newPublicKey == oldPublicKey) return
            val identity = currentIdentity() ?: return
            val oldFingerprint = verificationCrypto.fingerprint(oldPublicKey)
            val valid = if (params[MessagingProtocol.KEY_KEYROT_VERSION] == MessagingProtocol.KEYROT_VERSION_V2) {
                val today = verificationCrypto.currentEpochDay()
                (today - 1..today + 1).any { day ->
                    verifyHex(verificationCrypto.buildSignedBytesKeyContinuityV2(oldFingerprint, newPublicKey, identity.instanceHash, day, nonceHex), sig, oldPublicKey)
                }
            } else {
                verifyHex(verificationCrypto.buildSignedBytesKeyContinuity(oldFingerprint, newPublicKey, nonceHex), sig, oldPublicKey)
            }
            if (!valid) {
                Log.w(TAG, "key continuity from ${peer.take(8)} dropped (${FailureClass.PSS_SIGNATURE_VERIFY_FAILED})")
                return
            }
            if (replayNonceRepository.isSeen(peer, KEYROT_REPLAY_SID, nonceHex)) return
            replayNonceRepository.recordSeen(peer, KEYROT_REPLAY_SID, nonceHex, System.currentTimeMillis(), REPLAY_TTL_MS)
            contactRepository.updatePinAfterKeyContinuity(contact.id, newPublicKey, System.currentTimeMillis())
            // Any pending offer was bound to the old key.
            clearStateForPeer(peer)
            identityRotationEmitter.emit(
                IdentityRotationEvent(
                    alias = contact.displayName,
                    dedupKey = IdentityRotationDedupKey.compute(peer, newPublicKey),
                    contactId = contact.id,
                )
            )
            Log.i(TAG, "key continuity applied for ${peer.take(8)}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "key continuity handling failed: ${e.message}")
        }
    }

    /** Sends an offer envelope (a99=4) to [contactId]; used for the first send and for resends. */
    internal suspend fun sendVerifyOffer(
        contactId: String,
        peerPublicKey: String,
        myInstanceHash: String,
        myBirthDate: Long,
        sidHex: String,
        nonceAHex: String,
        pinFingerprint: String,
        sigA: String,
    ): Boolean = sendEnvelope(contactId, peerPublicKey, Identity(myInstanceHash, myBirthDate), linkedMapOf(
        MessagingProtocol.KEY_MESSAGE_TYPE to MessagingProtocol.VERIFY_OFFER_TYPE,
        MessagingProtocol.KEY_VERIFY_SID to sidHex,
        MessagingProtocol.KEY_VERIFY_NONCE_A to nonceAHex,
        MessagingProtocol.KEY_VERIFY_PIN_FINGERPRINT to pinFingerprint,
        MessagingProtocol.KEY_VERIFY_SIG_A to sigA,
    ))

    /** Drops the pending offer to [peerInstance] and returns its state to S3 (hard timeout). */
    internal suspend fun clearPendingOffer(peerInstance: String) {
        val peer = peerInstance.uppercase()
        mutex.withLock {
            pendingOffers.remove(peer)
            // The retry job calls this itself at the hard timeout, so it is only forgotten here.
            retryJobs.remove(peer)
            states[peer]?.let { state ->
                states[peer] = VerificationStateMachine.transition(state, VerificationStateMachine.Event.HardTimeout(System.currentTimeMillis())).newState
            }
        }
    }

    /** Counts a hard timeout with [peerInstance]; at the threshold the contact is reported stuck once. */
    internal suspend fun tickStrike(contactId: String, peerInstance: String, reason: String) {
        val strikes = verificationProgressTracker.get().recordStrike(peerInstance)
        Log.w(TAG, "strike $strikes ($reason) peer=${peerInstance.take(8)}")
        if (strikes == HandshakePolicy.CIRCUIT_BREAKER_THRESHOLD) {
            val contact = contactRepository.getContact(contactId) ?: return
            InstanceStuckEvent.create(contact.alias, contact.code)?.let { instanceStuckEmitter.emitStuck(it) }
        }
    }

    /** Cancels every pending offer and its retry job. */
    suspend fun clearAllPendingOffers() {
        val jobs = mutex.withLock {
            pendingOffers.clear()
            states.clear()
            retryJobs.values.toList().also { retryJobs.clear() }
        }
        jobs.forEach { it.cancel() }
    }

    override suspend fun clearStateForPeer(priorInstanceName: String) {
        val peer = priorInstanceName.uppercase()
        val job = mutex.withLock {
            pendingOffers.remove(peer)
            states.remove(peer)
            retryJobs.remove(peer)
        }
        job?.cancel()
        verificationProgressTracker.get().clearState(peer)
        replayNonceRepository.clearForPeer(peer)
    }

    override suspend fun onWipeStarting() {
        clearAllPendingOffers()
        verificationProgressTracker.get().clearAll()
        replayNonceRepository.clearAll()
    }

    override fun onWipeCompleted() {}

    private suspend fun currentIdentity(): Identity? {
        val prefs = userPreferencesRepository.userPreferences.first()
        if (prefs.instanceId.isEmpty()) return null
        val birthDate = userRepository.getCurrentUser()?.createdAt ?: System.currentTimeMillis()
        return Identity(encryptionService.sha256(prefs.instanceId).uppercase(), birthDate)
    }

    private suspend fun findPeerContact(peer: String, connectionContactId: String?): Contact? =
        contactRepository.getContactByInstanceName(peer)
            ?: contactRepository.getContactByNameHash(peer)
            ?: connectionContactId?.let { contactRepository.getContact(it) }

    /** Encrypts [fields] (plus our hash and birth date) to the peer and sends them on the data channel. */
    private suspend fun sendEnvelope(
        contactId: String,
        peerPublicKey: String,
        identity: Identity,
        fields: LinkedHashMap<String, String>,
    ): Boolean {
        fields[MessagingProtocol.KEY_SENDER_HASH] = identity.instanceHash
        fields[MessagingProtocol.KEY_BIRTH_DATE] = identity.createdAt.toString()
        return try {
            val envelope = messagingProtocol.encodeVerifyEnvelope(peerPublicKey, fields)
            val channel = messagingConnectionManager.get()
            if (!channel.hasConnection(contactId)) {
                channel.ensureConnection(contactId)
                var steps = 0
                while (!channel.hasConnection(contactId) && steps < CHANNEL_WAIT_STEPS) {
                    delay(100)
                    steps++
                }
            }
            if (!channel.hasConnection(contactId)) return false
            channel.sendMessage(contactId, envelope)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "envelope to ${contactId.take(8)} not sent: ${e.message}")
            false
        }
    }

    private suspend fun signHex(data: ByteArray): String {
        val alias = userPreferencesRepository.userPreferences.first().keystoreAlias
        return verificationCrypto.signPSS(data, cryptoKeyProvider.getPrivateKey(alias) ?: error("No private key under $alias")).toHex()
    }

    private fun verifyHex(data: ByteArray, signatureHex: String, publicKey: String): Boolean = try {
        verificationCrypto.verifyPSS(data, hexToByteArray(signatureHex), encryptionService.importPublicKey(publicKey))
    } catch (e: Exception) {
        false
    }

    /** The session id must be derived for today, yesterday or tomorrow (clock skew around midnight). */
    private fun sidInWindow(sidHex: String, myHash: String, peer: String): Boolean {
        val today = verificationCrypto.currentEpochDay()
        return (today - 1..today + 1).any { day -> verificationCrypto.sidDerivation(myHash, peer, day).equals(sidHex, ignoreCase = true) }
    }

    private fun newNonceHex(): String = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }.toHex()

    /** The field under [key] when it is non-empty, even-length hex; null otherwise. */
    private fun Map<String, String>.hexField(key: String): String? = this[key]?.takeIf { value ->
        value.isNotEmpty() && value.length % 2 == 0 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}
