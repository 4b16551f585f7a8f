package com.cymevio.android.service.messaging

import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.service.identity.HandshakeChannelSender
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job

/**
 * A singleton, so every per-contact map below is shared by all callers, and each is keyed by
 * contactId.
 */
@Singleton
class MessagingConnectionManager @Inject constructor(
    private val contactRepository: ContactRepository
) : HandshakeChannelSender, PeerDataChannelStateProvider {

    // contactId → DataChannelClient
    private val connections = ConcurrentHashMap<String, DataChannelClient>()

    // Coroutine jobs
    private val iceCandidateJobs = ConcurrentHashMap<String, Job>()
    private val messageCollectionJobs = ConcurrentHashMap<String, Job>()
    private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()

    // contactId → connection id
    private val connectionIds = ConcurrentHashMap<String, String>()

    // contactId → remote sdpMid
    private val remoteSdpMids = ConcurrentHashMap<String, String>()

    // Contacts for which we sent an SDP offer and are waiting for the peer's answer.
    private val pendingOutgoingOffers = ConcurrentHashMap.newKeySet<String>()

    // Connection age tracking: contactId → timestamp when connection was created.
    private val connectionCreatedAt = ConcurrentHashMap<String, Long>()

    private val reconnectAttempts = ConcurrentHashMap<String, Int>()
    private val reconnectJobs = ConcurrentHashMap<String, Job>()
    private val watchdogJobs = ConcurrentHashMap<String, Job>()
    private val connectionStateJobs = ConcurrentHashMap<String, Job>()

    /**
     * Cancel all jobs for the contact, close its client and drop its connection state.
     */
    suspend fun closeConnection(contactId: String) {
        // Cancel this contact's jobs
        iceCandidateJobs[contactId]?.cancel()
        iceCandidateJobs.remove(contactId)

        messageCollectionJobs[contactId]?.cancel()
        messageCollectionJobs.remove(contactId)

        relayKeyFlushJobs[contactId]?.cancel()
        relayKeyFlushJobs.remove(contactId)

        watchdogJobs.remove(contactId)?.cancel()
        // Cancel the connection-state watcher
        connectionStateJobs.remove(contactId)?.cancel()

        // Cancel any pending reconnect
        reconnectJobs.remove(contactId)?.cancel()
        // Dropping the count means the next connection for this contact starts its reconnect
        // attempts afresh.
        reconnectAttempts.remove(contactId)

        // Close the client first, then remove it from the map.
        val client = connections[contactId]
        client?.close()
        // Only remove if it's still the same client
        if (client != null) {
            // The two-argument remove drops the entry only while it still maps to this closed
            // client, so a replacement stored by another caller after the read above stays in
            // place.
            connections.remove(contactId, client)
        }
        connectionIds.remove(contactId)
        remoteSdpMids.remove(contactId)
        // After closing, this contact is no longer waiting for an answer to an outgoing offer.
        pendingOutgoingOffers.remove(contactId)
    }

    /**
     * Check for and cleanup stale connections that match the given instanceName.
     * Connections of other contacts with the same instanceName are closed and removed.
     */
    private suspend fun cleanupStaleConnectionByInstanceName(newContactId: String, instanceName: String?) {
        // Without a name there is nothing to match, so no connection of another contact is closed.
        if (instanceName.isNullOrEmpty()) return

        // Find all active connections that aren't this contact
        val staleKeys = connections.entries
            .filter { (id, _) ->
                if (id == newContactId) return@filter false
                // Check if this contact has the same instanceName
                val contact = contactRepository.getContact(id)
                // A contact missing from the repository yields null, which never equals the
                // non-empty name, so its connection is kept.
                contact?.instanceName == instanceName
            }

        // staleKeys is a list copied by filter, so closing and removing entries inside the loop
        // does not disturb this iteration.
        for ((staleId, staleClient) in staleKeys) {
            // Cancel jobs for the stale connection
            iceCandidateJobs[staleId]?.cancel()
            iceCandidateJobs.remove(staleId)
            messageCollectionJobs[staleId]?.cancel()
            messageCollectionJobs.remove(staleId)
            relayKeyFlushJobs[staleId]?.cancel()
            relayKeyFlushJobs.remove(staleId)
            staleClient.close()
            connections.remove(staleId)
            connectionIds.remove(staleId)
            remoteSdpMids.remove(staleId)
            pendingOutgoingOffers.remove(staleId)
            connectionCreatedAt.remove(staleId)
        }
    }
}
