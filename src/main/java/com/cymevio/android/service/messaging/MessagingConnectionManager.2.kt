package com.cymevio.android.service.messaging

import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.service.identity.HandshakeChannelSender
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds per-contact DataChannel state; every map is keyed by contact id and is cleared in bulk by
 * resetForOwnRotation.
 */
@Singleton
class MessagingConnectionManager : PeerDataChannelStateProvider, HandshakeChannelSender {

    internal val connections = ConcurrentHashMap<String, DataChannelClient>()
    internal val iceCandidateJobs = ConcurrentHashMap<String, Job>()
    private val messageCollectionJobs = ConcurrentHashMap<String, Job>()
    // Stored per-contact so resetForOwnRotation can cancel them all in bulk.
    private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()
    internal val connectionIds = ConcurrentHashMap<String, String>()

    private val remoteSdpMids = ConcurrentHashMap<String, String>()
    internal val pendingOutgoingOffers = ConcurrentHashMap.newKeySet<String>()

    private val bufferedOffers = ConcurrentHashMap<String, BufferedOffer>()

    private val bufferedCandidates = ConcurrentHashMap<String, CopyOnWriteArrayList<BufferedCandidate>>()

    private val connectionMutexes = ConcurrentHashMap<String, Mutex>()

    internal val reconnectAttempts = ConcurrentHashMap<String, Int>()
    internal val reconnectJobs = ConcurrentHashMap<String, Job>()
    internal val watchdogJobs = ConcurrentHashMap<String, Job>()
    private val connectionStateJobs = ConcurrentHashMap<String, Job>()
    private val isStarted = AtomicBoolean(false)

    /**
     * Drops every active and buffered DataChannel so the next ensureConnection
     * rebuilds it. Does nothing when the manager has not been started.
     */
    suspend fun resetForOwnRotation() {
        if (!isStarted.get()) return
        // The maps are snapshotted and cleared under one lock, but the clients are closed after it
        // is released, because a synchronized block cannot contain suspension points.
        val clientsToClose = synchronized(this) {
            val toClose = connections.values.toList()
            iceCandidateJobs.values.forEach { it.cancel() }
            iceCandidateJobs.clear()
            messageCollectionJobs.values.forEach { it.cancel() }
            messageCollectionJobs.clear()
            relayKeyFlushJobs.values.forEach { it.cancel() }
            relayKeyFlushJobs.clear()

            reconnectJobs.values.forEach { it.cancel() }
            reconnectJobs.clear()
            watchdogJobs.values.forEach { it.cancel() }
            watchdogJobs.clear()
            connectionStateJobs.values.forEach { it.cancel() }
            connectionStateJobs.clear()
            // Attempt counts restart from zero for the rebuilt connections.
            reconnectAttempts.clear()

            connections.clear()
            connectionIds.clear()
            connectionMutexes.clear()
            remoteSdpMids.clear()
            pendingOutgoingOffers.clear()
            bufferedOffers.clear()
            bufferedCandidates.clear()

            toClose
        }
        clientsToClose.forEach { client ->
            try {
                client.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Closing failures are ignored so the remaining clients still get closed.
            }
        }
    }

    override suspend fun ensureConnection(contactId: String): Boolean {
        // One mutex per contact serializes concurrent ensureConnection calls for the same contact,
        // while different contacts can proceed in parallel.
        val mutex = connectionMutexes.computeIfAbsent(contactId) { Mutex()
        }
        return mutex.withLock {
            ensureConnectionInternal(contactId)
        }
    }

}
