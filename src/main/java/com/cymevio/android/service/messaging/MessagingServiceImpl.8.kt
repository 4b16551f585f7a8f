package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.HandshakePolicy
import java.util.LinkedHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingProtocol: MessagingProtocol,
    private val contactRepository: ContactRepository,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    private val bilateralHandshakeService: BilateralHandshakeService
) : MessagingService {

    companion object {
        private const val TAG = "MessagingService"

        /** Hard cap on simultaneously cached unverified relay keys. Prevents
         *  unbounded memory growth when many distinct senders spray messages
         *  at the device while the receiver never adds them. */
        private const val PENDING_RELAY_MAX_ENTRIES = 64
    }

    private val pendingUnverifiedMutex = Mutex()

    private val pendingUnverifiedRelayKeys = LinkedHashMap<String, PendingUnverifiedRelayKey>()

    /**
     * Handles an incoming relay key exchange.
     *
     * Handshake envelopes (a99=4/5/7) are passed to [bilateralHandshakeService].
     * Otherwise the connection parameters are decoded: data from unknown senders
     * is buffered, and for known contacts the received relay keys are stored,
     * a recovery handshake may be triggered and the sender's birth date is saved.
     */
    private suspend fun handleRelayKeyExchange(encodedData: String, connectionContactId: String?) {
        try {
            val keyChain = getDecryptionKeyChain()

            // ── Internal handshakes (a99=4/5) + key continuity (a99=7) ──
            try {
                // The envelope decode is tried first. Only MessagingProtocolException falls
                // through; any other failure aborts the whole exchange through the outer catch.
                val verifyEnvelope = messagingProtocol.decodeVerifyEnvelope(encodedData, keyChain)
                val code = verifyEnvelope.innerParams["a99"]
                if (code == "4") {
                    bilateralHandshakeService.handleIncomingOffer(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                if (code == "5") {
                    bilateralHandshakeService.handleIncomingAck(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                if (code == "7") {
                    bilateralHandshakeService.handleKeyContinuity(
                        verifyEnvelope.senderInstanceHash.uppercase(),
                        verifyEnvelope.innerParams,
                        connectionContactId
                    )
                    return
                }
                // Other a99 values: fall through
            } catch (_: MessagingProtocolException) {
                // Not a valid PRVC envelope — proceed with relay key exchange
            }

            val params = messagingProtocol.decodeConnectionParameters(encodedData, keyChain)

            // Uppercased so that contact lookups and buffer keys match whatever casing the sender
            // uses.
            val senderHash = params.senderInstanceHash.uppercase()
            
            // Find contact by instanceName first
            var contact = contactRepository.getContactByInstanceName(senderHash)
            if (contact == null) {
                // Fallback: try saved name hash
                contact = contactRepository.getContactByNameHash(senderHash)
            }
            if (contact == null && connectionContactId != null) {
                contact = contactRepository.getContact(connectionContactId)
            }

            // ── Buffer keys when the contact is unverified ──────
            // If we don't know the sender yet, store the encoded data keyed by
            // senderInstanceHash.
            if (contact == null) {
                // The map is not thread-safe and concurrent exchanges can reach this point, so
                // every access goes through the mutex.
                pendingUnverifiedMutex.withLock {
                    // Cap: drop oldest if we're full and this is a new sender.
                    while (pendingUnverifiedRelayKeys.size >= PENDING_RELAY_MAX_ENTRIES &&
                        !pendingUnverifiedRelayKeys.containsKey(senderHash)
                    ) {
                        // Insertion order makes the first key the oldest sender; overwriting an
                        // existing sender keeps its slot, so a repeat sender never evicts anyone.
                        // The break only guards an empty map.
                        val firstKey = pendingUnverifiedRelayKeys.keys.firstOrNull() ?: break
                        pendingUnverifiedRelayKeys.remove(firstKey)
                    }

                    // Only the latest payload per sender is kept; earlier buffered data for the
                    // same hash is replaced.
                    pendingUnverifiedRelayKeys[senderHash] = PendingUnverifiedRelayKey(
                        encodedData = encodedData,
                        connectionContactId = connectionContactId
                    )
                }
                return
            }

            // Rebuild the relay key params from the decoded ConnectionParameters.
            val innerParams = mutableMapOf<String, String>()
            params.relayKey?.let { innerParams["a0000"] = it }
            params.forwardingPublicKey?.let { innerParams["a0001"] = it }
            params.senderInstanceHash?.let { innerParams["a1"] = it }

            // ── Unified bilateral RVC exchange ──────────────────────────────
            if (innerParams.isNotEmpty()) {
                // A zero or negative timestamp is passed as null.
                val ts = if (params.timestamp > 0) params.timestamp else null
                val result = relayKeyExchangeService.processReceivedRelayKeys(
                    contact.id, innerParams, timestamp = ts
                )
                // Re-read after processing, because the stored keys change the contact, and the
                // event and recovery check need the updated state.
                val refreshed = contactRepository.getContact(contact.id)
                if (result == RelayKeyExchangeService.RelayKeyResult.STORED_NEW && refreshed != null) {
                    val hash = refreshed.instanceName ?: senderHash
                    // A missing alias becomes an empty string; when create returns null, no event
                    // is emitted, but the cache is still cleared.
                    InstanceVerifiedEvent.create(refreshed.alias ?: "", hash)
                        ?.let { instanceVerifiedEmitter.emitVerified(it) }
                    // New keys stored → invalidate KeyChain cache
                    clearKeyChainCache()
                }

                // ── Automatic recovery handshake ──────
                // Fires for a trusted contact with both keys present that has not
                // yet received an ACK, unless verification is stuck, the circuit
                // breaker is open or the recovery cooldown has not expired.
                if (refreshed != null) {
                    val looksLikeReinstall =
                        refreshed.trusted &&
                        !refreshed.relayKey.isNullOrBlank() &&
                        !refreshed.publicKey.isNullOrBlank() &&
                        refreshed.lastAckReceivedAt == null &&
                        refreshed.problems != "VerificationStuck" &&
                        !HandshakePolicy.isCircuitOpen(refreshed.consecutiveTimeouts) &&
                        recoveryCooldownExpired(contact.id)
                    if (looksLikeReinstall) {
                        // Marked before the call so that a failing handshake still starts the
                        // cooldown and the next exchange does not retry at once.
                        markRecoveryFired(contact.id)
                        try {
                            bilateralHandshakeService.onReachedS3(refreshed)
                        } catch (ce: kotlinx.coroutines.CancellationException) {
                            throw ce
                        } catch (e: Exception) {
                            Log.w(TAG, "onReachedS3 recovery trigger failed: ${e.message}", e)
                        }
                    }
                }
            }

            // Runs even when no relay keys were present, and only for a positive birth date.
            if (params.senderBirthDate > 0L) {
                contactRepository.updateBirthDate(contact.id, params.senderBirthDate)
            }

        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) {
            // Failures are logged and not propagated, so one bad payload never reaches the caller.
            Log.w(TAG, "handleRelayKeyExchange failed: ${e.message}")
        }
    }

}
