package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.service.signaling.PeerDiscoveryService
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class StoreForwardService @Inject constructor(
    private val messageRepository: MessageRepository,
    private val ratchetService: DoubleRatchetService,
    private val wireProtocolService: WireProtocolService,
    private val dataChannelManager: DataChannelManager,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val applicationScope: CoroutineScope,
) {
    companion object {
        private const val TAG = "StoreForwardService"
    }

    // Per-contact mutex to prevent concurrent retry operations for the same contact
    private val retryMutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Retries queued messages for a specific contact.
     * Uses per-contact mutex to prevent concurrent retry operations.
     * @param contactId The contact to retry messages for
     * @param force Whether to force the retry
     * @return The result of the internal retry, or 0 if the peer is not online
     */
    suspend fun retryQueuedMessages(contactId: String, force: Boolean = false): Int {
        // Check if peer is online before retrying
        if (!isPeerOnline(contactId)) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Peer $contactId not online, skipping retry")
            }
            // The online check happens before locking, so an offline contact returns 0 without
            // waiting for a running retry.
            return 0
        }

        // Both sides of this map are concurrent, and Kotlin's getOrPut on a ConcurrentMap uses
        // putIfAbsent, so simultaneous first calls for one contact end up sharing a single Mutex.
        val mutex = retryMutexes.getOrPut(contactId) { Mutex() }

        // Retries for the same contact run one at a time; different contacts do not block each
        // other.
        return mutex.withLock {
            retryQueuedMessagesInternal(contactId, force)
        }
    }

    /**
     * Checks if a peer is currently online by checking if its name hash matches
     * the user hash of a discovered peer.
     */
    private suspend fun isPeerOnline(contactId: String): Boolean {
        val contact = contactRepository.getContact(contactId) ?: return false
        // A missing contact or nameHash counts as offline; both hashes are uppercased so case does
        // not matter.
        val hash = contact.nameHash?.uppercase() ?: return false
        return peerDiscoveryService.discoveredPeers.value.any { it.userHash.uppercase() == hash }
    }

}
