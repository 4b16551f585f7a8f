package com.cymevio.android.service.identity

import android.util.Log
import com.cymevio.android.domain.identity.PeerPinningPolicy
import com.cymevio.android.domain.model.InstancePeerProgressEvent
import com.cymevio.android.domain.model.InstanceStuckEvent
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.InstancePeerProgressEmitter
import com.cymevio.android.domain.repository.InstanceStuckEmitter
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.VerificationEventBus
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-instance peer verification with first-contact key pinning.
 * Pinning decisions are delegated to PeerPinningPolicy.
 */
@Singleton
class InstanceVerificationService @Inject constructor(
    private val contactRepository: ContactRepository
) : InstanceVerifiedEmitter, InstanceStuckEmitter, InstancePeerProgressEmitter, VerificationEventBus {

    private val mutex = Mutex()
    // In-flight verifications, keyed by nameHash
    private val pendingVerifications = mutableSetOf<String>()

    // Buffer size 8 + DROP_OLDEST: emitters never block
    private val _instanceVerifiedEvents = MutableSharedFlow<InstanceVerifiedEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val instanceVerifiedEvents: SharedFlow<InstanceVerifiedEvent> =
        _instanceVerifiedEvents.asSharedFlow()

    // Terminal stuck-state events.
    private val _instanceStuckEvents = MutableSharedFlow<InstanceStuckEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val instanceStuckEvents: SharedFlow<InstanceStuckEvent> =
        _instanceStuckEvents.asSharedFlow()

    // Peer progress: handshake armed.
    // Capacity 16; DROP_OLDEST so a slow subscriber cannot block emitters.
    private val _instanceHandshakeArmedEvents = MutableSharedFlow<InstancePeerProgressEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val instanceHandshakeArmedEvents: SharedFlow<InstancePeerProgressEvent> =
        _instanceHandshakeArmedEvents.asSharedFlow()

    // Peer progress: S4 confirmed.
    private val _instanceS4ConfirmedEvents = MutableSharedFlow<InstancePeerProgressEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val instanceS4ConfirmedEvents: SharedFlow<InstancePeerProgressEvent> =
        _instanceS4ConfirmedEvents.asSharedFlow()

    /**
     * Verify peer if needed, respecting first-contact pin policy.
     * Concurrency: Mutex + pendingVerifications prevents duplicate in-flight verifications.
     * Returns true when the contact was updated with the discovered key.
     */
    suspend fun verifyPeerIfNeeded(
        contactId: String,
        nameHash: String,
        instanceName: String,
        publicKey: String?
    ): Boolean {
        if (publicKey.isNullOrEmpty()) return false

        // Any key whose string length is not exactly EXPECTED_PUBLIC_KEY_LEN is rejected before
        // the nameHash is claimed, so there is nothing to release on this path.
        if (publicKey.length != EXPECTED_PUBLIC_KEY_LEN) {
            Log.w(TAG, "verifyPeerIfNeeded: publicKey length ${publicKey.length} != $EXPECTED_PUBLIC_KEY_LEN")
            return false
        }

        // Double-record guard keyed by nameHash
        val alreadyPending = mutex.withLock {
            // The check and the add happen under one lock so that two concurrent callers with the
            // same nameHash cannot both proceed.
            if (nameHash in pendingVerifications) {
                true
            } else {
                pendingVerifications.add(nameHash)
                false
            }
        }
        // A second caller gets false at once rather than waiting, so false does not always mean
        // the key was refused. This return sits outside the try so it never removes the entry
        // owned by the first caller.
        if (alreadyPending) return false

        return try {
            val contact = contactRepository.getContact(contactId)
            if (contact == null) {
                Log.w(TAG, "No contact found for id=${contactId.take(8)}...")
                // This return is inside the try, so the finally block still releases the nameHash.
                return false
            }

            // The discovered nameHash is passed as the fingerprint and compared against the
            // nameHash stored on the contact.
            val decision = PeerPinningPolicy.decide(
                storedPublicKey = contact.publicKey,
                storedNameHash = contact.nameHash,
                storedTrusted = contact.trusted,
                incomingPublicKey = publicKey,
                incomingNameHash = nameHash
            )

            // There is no else branch, so every Decision value needs its own branch here.
            val accepted = when (decision) {
                PeerPinningPolicy.Decision.NoOp -> false

                PeerPinningPolicy.Decision.RejectPinMismatch -> {
                    // Stored key differs from the discovered one; reject and leave it to key continuity handling.
                    Log.w(
                        TAG,
                        "PIN_MISMATCH contact=${contactId.take(8)} " +
                            "stored=${contact.publicKey?.take(8)} got=${publicKey.take(8)} — " +
                            "rejecting (await KeyContinuity)"
                    )
                    false
                }

                PeerPinningPolicy.Decision.ElevateAndPin,
                PeerPinningPolicy.Decision.RepinTrusted -> {
                    contactRepository.verifyContactById(contactId, instanceName, publicKey)
                    true
                }

                PeerPinningPolicy.Decision.StoreDiscoveryInfo -> {
                    // Store as discovery info only, without trust elevation.
                    contactRepository.storePeerDiscoveryInfo(contactId, instanceName, publicKey)
                    // Discovery-only storage still counts as accepted, so a verified event is
                    // emitted even without trust elevation.
                    true
                }
            }

            if (accepted) {
                val event = InstanceVerifiedEvent.create(
                    alias = contact.alias ?: contact.id,
                    instanceName = instanceName
                )
                // A null event means nothing is emitted, but the method still returns accepted.
                if (event != null) {
                    // With DROP_OLDEST, tryEmit always succeeds: the oldest of 8 buffered events
                    // is dropped when the buffer is full. With no subscribers, the event is lost
                    // because there is no replay.
                    _instanceVerifiedEvents.tryEmit(event)
                }
            }
            accepted
        } finally {
            // This runs on every exit from the try, including exceptions, so a failed lookup
            // cannot leave the nameHash blocked.
            mutex.withLock { pendingVerifications.remove(nameHash) }
        }
    }

    /**
     * SharedFlow writer interface.
     * Delegates to the same _instanceVerifiedEvents MutableSharedFlow used by verifyPeerIfNeeded,
     * so all subscribers on instanceVerifiedEvents receive these emissions.
     */
    override fun emitVerified(event: InstanceVerifiedEvent) {
        _instanceVerifiedEvents.tryEmit(event)
    }

    /** Emits a terminal stuck-state event. */
    override fun emitStuck(event: InstanceStuckEvent) {
        _instanceStuckEvents.tryEmit(event)
    }

    /** Emits a handshake-armed peer progress event. */
    override fun emitHandshakeArmed(event: InstancePeerProgressEvent) {
        _instanceHandshakeArmedEvents.tryEmit(event)
    }

    /** Emits an S4-confirmed peer progress event; tryEmit-only, never suspends. */
    override fun emitS4Confirmed(event: InstancePeerProgressEvent) {
        _instanceS4ConfirmedEvents.tryEmit(event)
    }

    /** Clears the pending verification set. */
    suspend fun reset() {
        mutex.withLock { pendingVerifications.clear() }
    }

    companion object {
        private const val TAG = "InstanceVerification"
        /**
         * This is compared against the String length in characters, not in decoded bytes.
         */
        private const val EXPECTED_PUBLIC_KEY_LEN = 588
    }
}
