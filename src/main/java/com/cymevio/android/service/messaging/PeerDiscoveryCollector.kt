package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.service.signaling.PeerDiscoveryService
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * When peers become available, retry sending queued messages to those that came online.
 */
internal class PeerDiscoveryCollector(
    private val previousPeerCount: Ref.IntRef,
    val service: StoreForwardService,
    val scope: CoroutineScope
) : FlowCollector<List<PeerDiscoveryService.DiscoveredPeer>> {
    override suspend fun emit(value: List<PeerDiscoveryService.DiscoveredPeer>) {
        val peers = value
        val currentCount = peers.size
        val previousCount = previousPeerCount.element

        // Reset attempt counters when peers first appear after being at zero
        if (previousCount == 0 && currentCount > 0) {
            try {
                // Wait for hydration before resetting queued messages
                service.awaitHydration()

                // 72 hours back from now: 72 × 60 × 60 × 1000 = 259,200,000 ms.
                val freshTimeThreshold = System.currentTimeMillis() - 72L * 60L * 60L * 1000L
                service.queuedMessageRepository.resetAllAttempts(
                    maxAttempts = 3,
                    ttlCutoffMs = freshTimeThreshold
                )
                Log.i(TAG, "Peers appeared (0→$currentCount) — reset attempts and flushing")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is never logged and swallowed like an ordinary
                // failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reset attempts on peer appearance", e)
            }
        }
        // Updated even when the reset failed, so a failed reset is not retried until the count
        // drops to zero again.
        previousPeerCount.element = currentCount

        if (peers.isEmpty()) return

        // Find which contacts have queued items, then resolve only those.
        val contactIdsWithQueuedMessages = service.queuedMessageRepository.getContactIdsWithQueuedMessages()
        val contactIdsWithQueuedFiles = service.fileStoreForwardService.getContactIdsWithQueuedFiles()
        // A contact with both queued messages and files appears once, so it is retried once.
        val hasQueuedData = (contactIdsWithQueuedMessages + contactIdsWithQueuedFiles).distinct()

        if (hasQueuedData.isEmpty()) return

        // Build set of online peer hashes (uppercase) for quick lookup
        val onlinePeerHashes = peers.map { it.userHash.uppercase() }.toSet()

        // Only retry for contacts that have queued messages/files AND are now online
        val contactsToRetry = mutableListOf<String>()
        hasQueuedData.forEach { contactId ->
            try {
                // A missing contact or a failed lookup skips only that contact.
                val contact = service.contactRepository.getContact(contactId)
                val contactNameHash = contact?.nameHash?.uppercase()
                if (contactNameHash != null && contactNameHash in onlinePeerHashes) {
                    contactsToRetry.add(contactId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (com.cymevio.android.BuildConfig.DEBUG) {
                    Log.e(TAG, "Error checking contact: ${contactId.take(8)}...", e)
                }
            }
        }

        // Trigger connection reestablishment for contacts with queued messages that are online
        if (contactsToRetry.isNotEmpty()) {
            if (com.cymevio.android.BuildConfig.DEBUG) {
                Log.i(TAG, "Retrying queued messages/files for ${contactsToRetry.size} contacts that came online")
            }
            // Launch coroutine to handle async retry and connection initiation
            scope.launch {
                for (contactId in contactsToRetry) {
                    // Initiate connection to the contact
                    try {
                        service.messagingConnectionManager.ensureConnection(contactId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (com.cymevio.android.BuildConfig.DEBUG) {
                            Log.w(TAG, "Failed to initiate connection for ${contactId.take(8)}...: ${e.message}")
                        }
                    }

                    // Also retry any queued file transfers
                    try {
                        service.retryQueuedFiles(contactId)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Log.e(TAG, "Failed to retry queued files for contact: ${contactId.take(8)}...", e)
                    }

                    // And queued messages: a channel that was already open gives no ready event.
                    try {
                        service.retryQueuedMessages(contactId)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Log.e(TAG, "Failed to retry queued messages for contact: ${contactId.take(8)}...", e)
                    }
                }
            }
        }
    }

    private companion object {
        const val TAG = "StoreForwardService"
    }
}
