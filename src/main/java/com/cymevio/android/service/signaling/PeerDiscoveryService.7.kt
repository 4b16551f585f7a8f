package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.HandshakePolicy
import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeerDiscoveryService @Inject constructor(
    private val contactRepository: ContactRepository,
    private val bilateralHandshakeService: Lazy<BilateralHandshakeService>,
    private val auditNarrator: VerificationAuditing,
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    companion object {
        private const val TAG = "PeerDiscoveryService"
    }

    data class DiscoveredPeer(
        val peerId: String,
        val userHash: String,
        val instanceName: String,
        val publicKey: String?
    )

    data class RemovedPeerEntry(
        val peer: DiscoveredPeer,
        val removedAtMs: Long = System.currentTimeMillis()
    )

    private suspend fun applyDiscoveryUpdate(
        contact: Contact,
        instanceName: String,
        publicKey: String,
        isHashMatch: Boolean
    ) {
        // Each branch below closes the audit attempt with a terminal call.
        val auditId = auditNarrator.startAttempt()

        // Only public keys of exactly 588 characters are accepted.
        if (publicKey.length != 588) {
            android.util.Log.w(TAG, "discovery skip: publicKey length=${publicKey.length} != 588 contact=${contact.id.take(8)}")
            // Close the audit row before dropping the update.
            auditNarrator.finishWithFailure(auditId, FailureClass.PEER_PUBLIC_KEY_EMPTY)
            return
        }

        if (!contact.trusted && isHashMatch) {
            // First-time trust acquisition on a matching hash.
            contactRepository.verifyContactById(contact.id, instanceName, publicKey)
            auditNarrator.recordStep(auditId, VerificationStepKind.T1_HASH_ELEVATION)
            auditNarrator.finishWithSuccess(auditId, ratchetInitiated = true)
        } else if (contact.trusted) {
            // Endpoint refresh for already-TRUSTED peer (changed Instance name or pubkey).
            contactRepository.verifyContactById(contact.id, instanceName, publicKey)
            auditNarrator.finishAbandoned(auditId)
        } else {
            contactRepository.storePeerDiscoveryInfo(
                contactId = contact.id,
                instanceName = instanceName,
                publicKey = publicKey
            )
            // Cache-only write — no verification decision was made, so abandon
            // the audit row.
            auditNarrator.finishAbandoned(auditId)
        }

        if (isHashMatch || contact.trusted) {
            // S3 recovery: a trusted peer with keys but no acknowledgement yet gets S3 armed,
            // unless it is flagged as stuck or its timeout breaker is open.
            try {
                val fresh = contactRepository.getContact(contact.id)
                if (fresh != null && fresh.trusted &&
                    !fresh.relayKey.isNullOrBlank() &&
                    !fresh.publicKey.isNullOrBlank() &&
                    fresh.lastAckReceivedAt == null &&
                    fresh.problems != "VerificationStuck" &&
                    !HandshakePolicy.isCircuitOpen(fresh.consecutiveTimeouts)
                ) {
                    bilateralHandshakeService.get().onReachedS3(fresh)
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Log.w(TAG, "post-T1 S3-recovery failed for ${contact.id.take(8)}: ${e.message}")
            }
        }
    }

}
