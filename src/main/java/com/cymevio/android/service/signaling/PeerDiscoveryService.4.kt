package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.service.identity.VerificationProgressTracker
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.RelayKeyExchangeService
import dagger.Lazy
import java.util.concurrent.CancellationException
import javax.inject.Singleton

@Singleton
class PeerDiscoveryService(
    private val contactRepository: ContactRepository,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val messagingConnectionManager: Lazy<MessagingConnectionManager>,
    private val verificationProgressTracker: Lazy<VerificationProgressTracker>
) : PeerDiscoveryRepository, OnlinePeerSnapshotProvider {

    private val recentlyRemovedPeers = mutableMapOf<String, RemovedPeerEntry>()

        /**
     * Handle peer remap when a known peer reappears with a new instance name or nameHash.
     * Updates the nameHash field on the existing contact, stores the new public key,
     * and updates the in-memory messaging connection to the new relay peer ID.
     */
    private suspend fun remapPeer(oldPeer: DiscoveredPeer, newPeer: DiscoveredPeer) {
        // Find the contact: try by instance name first, then by nameHash
        val existing = contactRepository.getContactByInstanceName(oldPeer.instanceName)
            ?: contactRepository.getContactByNameHash(oldPeer.userHash)
            ?: return

        // An instance change without a public key cannot be remapped
        if (newPeer.instanceName != oldPeer.instanceName && newPeer.publicKey == null) return

        val hashChanged = newPeer.userHash != oldPeer.userHash
        if (hashChanged) {
            // Refuse to update the nameHash if the target nameHash is already owned by another contact.
            val contactForHash = contactRepository.getContactByNameHash(newPeer.userHash)
            if (contactForHash != null && contactForHash.id != existing.id) {
                Log.w("PeerDiscoveryService", "updateNameHash SKIP: target nameHash=${newPeer.userHash.take(8)} " +
                    "already owned by contact=${contactForHash.id.take(8)} (orphan=${existing.id.take(8)})")
                // Clear verification state left on the old instance
                verificationProgressTracker.get().clearState(oldPeer.instanceName)
            } else {
                // Update contact's nameHash
                contactRepository.updateNameHash(existing.id, newPeer.userHash)
            }
        }

        // Instance name changed — store the new public key, verifying it for trusted contacts.
        if (newPeer.instanceName != oldPeer.instanceName) {
            val newPublicKey = newPeer.publicKey ?: return
            if (existing.trusted) {
                contactRepository.verifyContactById(existing.id, newPeer.instanceName, newPublicKey)
            } else {
                contactRepository.storePeerDiscoveryInfo(existing.id, newPeer.instanceName, newPublicKey)
            }
        }

        // Clear the key-exchange sent flag for the old instance
        relayKeyExchangeService.clearSentFlag(oldPeer.instanceName)

        // Migrate any pending key-exchange messages from the old peer ID to the new peer ID
        relayKeyExchangeService.migratePending(oldPeer.peerId, newPeer.peerId)

        // Update in-memory messaging connection for new peer ID
        try {
            messagingConnectionManager.get().remapConnection(existing.id, newPeer.peerId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PeerDiscoveryService", "Failed to remap messaging connection for ${existing.alias?.take(12) ?: existing.id.take(12)}", e)
        }

        Log.i("PeerDiscoveryService", "Remapped peer: ${existing.alias?.take(12) ?: existing.id.take(12)} " +
                "old=${oldPeer.userHash.take(8)}... new=${newPeer.userHash.take(8)}...")
    }

        // MARK: Private Helpers

    // Drops entries removed more than 30 seconds ago
    private fun pruneRecentlyRemovedLocked() {
        val cutoff = System.currentTimeMillis()
        recentlyRemovedPeers.entries.removeAll { cutoff - it.value.removedAtMs > 30_000L }
    }
}
