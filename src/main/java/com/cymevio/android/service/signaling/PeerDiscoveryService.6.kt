package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeerDiscoveryService @Inject constructor(
    private val contactRepository: ContactRepository,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val auditNarrator: VerificationAuditing,
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    private val lastNoPublicKeySkipLogMs = ConcurrentHashMap<String, Long>()

    private fun recordNoPublicKeySkip(contact: Contact) {
        val now = System.currentTimeMillis()
        val key = contact.id
        // Audit at most once every five minutes per contact.
        val claimed = lastNoPublicKeySkipLogMs.compute(key) { _, old ->
            if (old != null && now - old < 5 * 60 * 1000L) {
                old
            } else {
                now
            }
        }
        // compute is atomic per key and returns the stored value, so only the call that wrote its
        // own timestamp audits; a throttled call gets the older time back.
        if (claimed == null || claimed != now) return
        val attemptId = auditNarrator.startAttempt()
        // Uses the contact id when there is no name hash; a blank value is not recorded.
        val peerHash = contact.nameHash ?: contact.id
        if (peerHash.isNotBlank()) {
            auditNarrator.recordPeerHashPrefix(attemptId, peerHash)
        }
        auditNarrator.finishWithFailure(attemptId, FailureClass.PEER_PUBLIC_KEY_EMPTY)
    }

    private suspend fun sendRelayKeyToVerifiedPeers(peers: List<DiscoveredPeer>) {
        peers.forEach { peer ->
            if (peer.publicKey.isNullOrEmpty()) return@forEach
            // Instance name is tried before name hash; peers without a matching contact are
            // skipped.
            val contact = contactRepository.getContactByInstanceName(peer.instanceName)
                ?: contactRepository.getContactByNameHash(peer.userHash)
                ?: return@forEach
            if (contact.publicKey.isNullOrEmpty()) return@forEach

            try {
                relayKeyExchangeService.sendRelayKeyToPeer(
                    contactId = contact.id,
                    peerId = peer.peerId,
                    publicKey = peer.publicKey,
                    instanceName = peer.instanceName,
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine stops instead of logging it as a send failure
                // and moving on.
                throw e
            } catch (e: Exception) {
                // One peer's failure is only logged, so the loop goes on; just the first 8
                // characters of the instance name are logged.
                Log.w(
                    "PeerDiscoveryService",
                    "Failed to send relay key to ${peer.instanceName.take(8)}...",
                    e,
                )
            }
        }
    }

}
