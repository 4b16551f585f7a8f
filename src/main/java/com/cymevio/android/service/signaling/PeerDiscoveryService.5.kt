package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.service.identity.VerificationProgressTracker
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class PeerDiscoveryService @Inject constructor(
    private val contactRepository: ContactRepository,
    private val networkHealthMonitor: NetworkHealthMonitor,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val messagingConnectionManager: dagger.Lazy<MessagingConnectionManager>,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    private val peerPresenceManager: dagger.Lazy<PeerPresenceManager>,
    private val verificationProgressTracker: dagger.Lazy<VerificationProgressTracker>,
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {
companion object {
        private const val TAG = "PeerDiscoveryService"
    }

    private val stateMutex = Mutex()

    /** T1 consecutive no-match counts per contact id, guarded by [stateMutex]. */
    private val t1NomatchCounts = mutableMapOf<String, Int>()

    /**
     * Update contacts' connection state and identity hints on every discovery cycle.
     *
     * Each contact is matched by nameHash, then by instanceName, then by stored
     * publicKey. Contacts without a nameHash are skipped.
     *
     * When a matched peer carries a `publicKey` that disagrees with the stored
     * `contact.publicKey`, the contact gets a `KeyChanged` marker and the rest of
     * the discovery-side update for that contact is skipped.
     */
    private suspend fun updateContactsFromDiscovery(
        availablePeers: List<DiscoveredPeer>,
        fetchSucceeded: Boolean,
    ) {
        // The contacts are read once per cycle. Checks below on connected, problems and publicKey
        // use this snapshot, not writes made earlier in the loop.
        val contacts = contactRepository.getAllContacts()
        Log.d(TAG, "Matching ${contacts.size} contacts against ${availablePeers.size} peers")
        for (contact in contacts) {
            // The uppercased nameHash is compared case-sensitively with peer userHash values.
            // Contacts without a nameHash never reach the instanceName or publicKey fallbacks.
            val hash = contact.nameHash?.uppercase() ?: continue
            val matchedBy: DiscoveredPeer? = hash.let { contactHash ->
                // Several instances may share a nameHash. Prefer the peer that carries
                // a `publicKey` so [applyDiscoveryUpdate] can set it on the contact.
                val candidates = availablePeers.filter { it.userHash == contactHash }
                // With several candidates, a peer with a non-empty publicKey wins over list order.
                candidates.firstOrNull { !it.publicKey.isNullOrEmpty() }
                    ?: candidates.firstOrNull()
            }
            // Fall back to matching by instanceName
            val fallbackMatch = if (matchedBy == null) {
                contact.instanceName?.let { storedName ->
                    availablePeers.find { it.instanceName == storedName }
                }
            } else null
            // Third fallback: match by stored publicKey.
            val pubKeyMatch = if (matchedBy == null && fallbackMatch == null) {
                val storedKey = contact.publicKey
                if (!storedKey.isNullOrBlank()) {
                    availablePeers.find { it.publicKey == storedKey }?.also { matchedPeer ->
                        // Backfill nameHash so future cycles match by the fast path.
                        contactRepository.updateNameHash(contact.id, matchedPeer.userHash)
                        contactRepository.storePeerDiscoveryInfo(
                            contact.id,
                            matchedPeer.instanceName,
                            matchedPeer.publicKey ?: storedKey,
                        )
                    }
                } else null
            } else null
            // Precedence is nameHash, then instanceName, then stored publicKey. At most one
            // fallback is computed.
            val effectiveMatch = matchedBy ?: fallbackMatch ?: pubKeyMatch
            Log.d(
                TAG,
                "Contact ${contact.id.take(8)}...: nameHash=${hash.take(8)}... " +
                    "matched=${effectiveMatch != null} publicKey=${contact.publicKey?.take(8) ?: "null"} " +
                    "peerHashes=${availablePeers.map { it.userHash.take(8) }}"
            )

            // T1 no-match tracking. When a contact has no matching peer and is
            // still unverified, bump the consecutive no-match counter. After 10
            // consecutive misses the counter is cleared and the contact's timeout
            // counter is incremented. The counter is reset when the peer reappears.
            if (!contact.trusted && effectiveMatch == null && availablePeers.size >= 2) {
                // Misses are counted only for untrusted contacts and only when discovery returned
                // at least two peers. A contact with problems set to VerificationStuck is never
                // counted.
                if (contact.problems == "VerificationStuck") {
                    // Contact already flagged VerificationStuck; do not count misses.
                } else {
                    // For example, the 10th consecutive qualifying miss yields 10: the entry is
                    // dropped and the contact's timeout counter is raised by 3.
                    val currentCount = stateMutex.withLock {
                        val current = t1NomatchCounts[contact.id] ?: 0
                        current + 1
                    }
                    stateMutex.withLock {
                        t1NomatchCounts[contact.id] = currentCount
                    }
                    if (currentCount >= 10) {
                        // The entry is removed before the increment, so the next count restarts
                        // from zero even if the increment throws.
                        stateMutex.withLock { t1NomatchCounts.remove(contact.id) }
                        try {
                            contactRepository.incrementConsecutiveTimeouts(contact.id, 3)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Ignored; counting restarts from zero.
                        }
                    }
                }
            } else if (effectiveMatch != null) {
                stateMutex.withLock { t1NomatchCounts.remove(contact.id) }
            }

            // A miss changes connection state only when the fetch succeeded and the contact is
            // connected. It is also skipped outside recovery cooldown's exception.
            if (effectiveMatch == null) {
                // Peer not in current discovery: only treat it as offline when the fetch
                // succeeded, so a failed fetch doesn't flip contacts offline. Offline
                // detection is skipped during recovery cooldown.
                if (fetchSucceeded && contact.connected && !networkHealthMonitor.isInRecoveryCooldown()) {
                    // Passive offline detection uses nameHash as the identity key.
                    // When nameHash is absent, fall back to a direct markDisconnected.
                    val localKey = contact.nameHash?.uppercase()
                    if (localKey != null) {
                        // Offline goes through the presence manager's grace period rather than an
                        // immediate disconnect.
                        peerPresenceManager.get().schedulePeerOffline(localKey)
                    } else {
                        contactRepository.markDisconnectedIfConnected(contact.id)
                    }
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Contact going offline via discovery (grace period): id=${contact.id.take(8)}...")
                    }
                } else if (fetchSucceeded && contact.connected && networkHealthMonitor.isInRecoveryCooldown()) {
                    Log.d(TAG, "Skipping offline detection during recovery cooldown: id=${contact.id.take(8)}...")
                }
                continue
            }

            val matched = effectiveMatch // local val for smart-cast safety
            // Backfill nameHash if the match did not come from nameHash
            if (matchedBy == null && matched.userHash != hash) {
                // Target nameHash may already be linked to ANOTHER contact. In that
                // case do NOT call updateNameHash.
                val existing = contactRepository.getContactByNameHash(matched.userHash)
                // A nameHash stays with at most one contact. The backfill happens only when no
                // contact owns it or this contact already does.
                if (existing == null || existing.id == contact.id) {
                    contactRepository.updateNameHash(contact.id, matched.userHash)
                } else {
                    Log.w(
                        TAG,
                        "updateNameHash SKIP: target nameHash=${matched.userHash.take(8)} " +
                            "already owned by contact=${existing.id.take(8)} " +
                            "(orphan=${contact.id.take(8)})"
                    )
                    // The old verification state for this instanceName no longer maps; clear it.
                    verificationProgressTracker.get().clearState(matched.instanceName)
                }
            }

            // Anchor enforcement: discovery MUST NOT overwrite an existing publicKey.
            // If the peer's publicKey disagrees with the stored one, surface the
            // marker and skip the state update while awaiting KeyContinuity.
            val storedKey = contact.publicKey
            val peerKey = matched.publicKey
            // A mismatch needs both keys non-empty. An empty stored key is not a mismatch, so a
            // discovered key can reach applyDiscoveryUpdate below.
            if (!storedKey.isNullOrEmpty() &&
                !peerKey.isNullOrEmpty() &&
                storedKey != peerKey
            ) {
                Log.w(
                    TAG,
                    "PIN_MISMATCH discovery contact=${contact.id.take(8)} " +
                        "stored=${storedKey.take(8)} got=${peerKey.take(8)} — " +
                        "awaiting KeyContinuity",
                )
                // Avoid redundant DB writes on every discovery cycle
                // while the peer holds at a new key.
                if (contact.problems != "KeyChanged") {
                    try {
                        contactRepository.updateProblems(contact.id, "KeyChanged")
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "PIN_MISMATCH problems-update failed: ${e.message}")
                    }
                }
                // Skipping here leaves the connection status, reconnection side effects and
                // applyDiscoveryUpdate untouched for this contact until the keys agree again.
                continue
            }

            // Taken from the snapshot before updateConnectionStatus, so the block below runs once
            // per offline-to-online transition seen by discovery.
            val wasOffline = !contact.connected
            if (wasOffline) {
                contactRepository.updateConnectionStatus(contact.id, true)

                // Reconnection side effects run only when both the stored and the discovered keys
                // are present.
                if (!contact.publicKey.isNullOrEmpty() && !matched.publicKey.isNullOrEmpty()) {
                    // Auto-establish WebSocket for reconnected peers
                    try {
                        messagingConnectionManager.get().ensureConnection(contact.id)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.w(TAG, "Auto-establish failed for ${contact.id.take(8)}...", e)
                    }
                    sendRelayKeyToVerifiedPeers(listOf(matched))
                    val alias = contact.alias ?: contact.id
                    InstanceVerifiedEvent.create(alias, matched.instanceName)?.let {
                        instanceVerifiedEmitter.emitVerified(it)
                    }
                }
            }

            // Peer already online — force relay key resend if never exchanged
            if (!wasOffline && !contact.publicKey.isNullOrEmpty() && contact.connected) {
                // The sent flag is cleared first so the relay key resend is not treated as already
                // sent. This repeats every cycle while relayKey stays blank.
                if (contact.relayKey.isNullOrBlank() && matched.instanceName.isNotEmpty()) {
                    relayKeyExchangeService.clearSentFlag(matched.instanceName)
                    sendRelayKeyToVerifiedPeers(listOf(matched))
                }
            }

            if (effectiveMatch != null && !contact.trusted) {
                val pk = effectiveMatch.publicKey
                if (pk.isNullOrEmpty()) {
                    // Server returned a peer with no public key.
                    recordNoPublicKeySkip(contact)
                } else {
                    // A failure anywhere in this block skips its remaining steps for this contact.
                    // The loop still moves on to the next contact.
                    try {
                        // The last argument is true only when the match came through nameHash.
                        applyDiscoveryUpdate(
                            contact,
                            effectiveMatch.instanceName,
                            pk,
                            matchedBy != null,
                        )
                        val alias = contact.alias ?: contact.id
                        InstanceVerifiedEvent.create(alias, effectiveMatch.instanceName)?.let {
                            instanceVerifiedEmitter.emitVerified(it)
                        }
                        relayKeyExchangeService.clearSentFlag(effectiveMatch.instanceName)
                        try {
                            messagingConnectionManager.get().ensureConnection(contact.id)
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.w(TAG, "Auto-establish failed for ${contact.id.take(8)}...", e)
                        }
                        sendRelayKeyToVerifiedPeers(listOf(effectiveMatch))
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to verify contact id=${contact.id.take(8)}...", e)
                    }
                }
            }
        }
    }

}
