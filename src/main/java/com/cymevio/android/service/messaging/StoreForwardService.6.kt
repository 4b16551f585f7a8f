package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.QueuedMessage
import com.cymevio.android.domain.repository.QueuedMessageRepository
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.util.NetworkStatusProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository,
    private val messagingConnectionManager: MessagingConnectionManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val networkStatusProvider: NetworkStatusProvider
) {
    /** Reason a queued outgoing message is permanently abandoned. */
    enum class FailureReason {
        ATTEMPTS_EXHAUSTED,
        TTL_EXPIRED,
        ACK_TIMEOUT
    }

    /**
     * Optional callback invoked when a queued outgoing message is permanently abandoned
     * (attempts exhausted, TTL expired, or final ack-watchdog timeout).
     */
    var permanentFailureListener: (
        suspend (originalMessageId: String, contactId: String, reason: FailureReason) -> Unit
    )? = null

    /**
     * Optional ack-watchdog predicate. Returns true while the given message id is still
     * awaiting an acknowledgement.
     */
    var ackWatchdogChecker: ((messageId: String) -> Boolean)? = null

    @Volatile
    private var scope: CoroutineScope? = null
    @Volatile
    private var connectionReadyJob: Job? = null
    @Volatile
    private var networkRestorationJob: Job? = null
    @Volatile
    private var peerDiscoveryJob: Job? = null
    @Volatile
    private var safetyNetJob: Job? = null

    private suspend fun notifyPermanentFailure(queued: QueuedMessage, reason: FailureReason) {
        // Entries with no originalMessageId are abandoned silently: no listener call and no
        // delivery event.
        val originalId = queued.originalMessageId ?: return
        try {
            permanentFailureListener?.invoke(originalId, queued.contactId, reason)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Listener failure must not affect queue lifecycle
        }
        // Reached even when the listener threw, so the failure delivery event is always emitted
        // for entries with an id.
        emitDeliveryEvent(
            messageId = queued.id,
            contactId = queued.contactId,
            success = false,
            error = "permanent:${reason.name}",
            originalMessageId = originalId
        )
    }

    /** True when the ack watchdog reports this queued message as still awaiting acknowledgement. */
    private fun isAwaitingAck(queued: QueuedMessage): Boolean {
        val msgId = queued.originalMessageId ?: return false
        // A missing checker or a missing id counts as not awaiting an ack, so the entry stays
        // eligible for retry.
        return ackWatchdogChecker?.invoke(msgId) == true
    }

    /**
     * Launch a collector that reacts to connection-ready events and retries queued messages.
     */
    private fun startConnectionReadyListener(capturedScope: CoroutineScope) {
        connectionReadyJob = capturedScope.launch {
            messagingConnectionManager.connectionReady.collect {
                val pending = queuedMessageRepository.getAll()
                if (pending.isEmpty()) return@collect

                val immediateEligible = pending.filter { queued ->
                    queued.priority <= QueuedMessage.PRIORITY_IMMEDIATE &&
                        !messagingConnectionManager.isPeerConnected(queued.contactId) &&
                        !isAwaitingAck(queued)
                }

                // Only the first MAX_DRAIN_BATCH_SIZE entries are acted on. The rest wait for a
                // later trigger.
                val immediateEntries = immediateEligible.take(MAX_DRAIN_BATCH_SIZE)

                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Connection ready — ${immediateEntries.size} immediate entries (of ${immediateEligible.size} eligible)")
                }

                for (entry in immediateEntries) {
                    // Checked again per entry because an earlier iteration for the same contact
                    // may already have connected it.
                    if (!messagingConnectionManager.isPeerConnected(entry.contactId)) {
                        messagingConnectionManager.connectToPeerByContactId(entry.contactId)
                    }
                }
            }
        }
    }

    /**
     * Observe network state transitions and trigger an immediate queue drain when
     * connectivity returns after an outage.
     */
    private fun startNetworkRestorationListener(capturedScope: CoroutineScope) {
        networkRestorationJob = capturedScope.launch {
            // Local to this job, so a restarted listener will not drain on its first connected
            // state.
            var wasDisconnected = false
            networkStatusProvider.networkInfo
                .map { it.transportType != "Disconnected" }
                .distinctUntilChanged()
                .collect { isConnected ->
                    if (!isConnected) {
                        wasDisconnected = true
                        return@collect
                    }
                    // Only drain on restoration (disconnected → connected), not on initial startup
                    if (!wasDisconnected) return@collect
                    wasDisconnected = false
                    try {
                        val retried = retryAllQueuedMessages()
                        if (BuildConfig.DEBUG && retried > 0) {
                            Log.d(TAG, "Network restored — drained $retried queued messages")
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Network-restoration drain failed", e)
                    }
                }
        }
    }

    /**
     * Retry queued messages when new peers are discovered.
     * Uses 1-second debounce to batch rapid discoveries and avoid connection storms.
     */
    private fun startPeerDiscoveryListener(capturedScope: CoroutineScope) {
        peerDiscoveryJob = capturedScope.launch {
            // Starting at 0 means the first non-empty peer list counts as growth.
            var previousPeerCount = 0
            peerDiscoveryService.discoveredPeers
                .debounce(1000L)
                .collect { peers ->
                    val currentPeerCount = peers.size
                    // Only growth in the count triggers a retry. A drop just lowers the baseline,
                    // so 3 → 2 → 3 fires on the second 3. A peer swapped for another within the
                    // debounce window does not fire.
                    if (currentPeerCount > previousPeerCount) {
                        val pending = queuedMessageRepository.getAll()
                        // This return skips the baseline update below. While the queue is empty,
                        // the next emission is still compared against the older count.
                        if (pending.isEmpty()) return@collect

                        val discoveryEligible = pending.filter { queued ->
                            queued.priority <= QueuedMessage.PRIORITY_NORMAL &&
                                !messagingConnectionManager.isPeerConnected(queued.contactId) &&
                                !isAwaitingAck(queued)
                        }

                        val batch = discoveryEligible.take(MAX_DRAIN_BATCH_SIZE)

                        if (BuildConfig.DEBUG) {
                            Log.d(TAG, "Peer discovered ($previousPeerCount → $currentPeerCount) — ${batch.size} entries to retry")
                        }

                        for (entry in batch) {
                            messagingConnectionManager.connectToPeerByContactId(entry.contactId)
                        }
                    }
                    previousPeerCount = currentPeerCount
                }
        }
    }

    /**
     * Run a safety-net sweep every 2 minutes to catch messages that slipped through
     * the event-based triggers.
     */
    private fun startSafetyNetTimer(capturedScope: CoroutineScope) {
        safetyNetJob = capturedScope.launch {
            // The first sweep runs one full delay after hydration, not immediately.
            awaitHydration()
            while (isActive) {
                delay(120_000L)
                try {
                    val currentNetwork = networkStatusProvider.networkInfo.value
                    if (currentNetwork.transportType == "Disconnected") {
                        if (BuildConfig.DEBUG) {
                            Log.d("StoreForwardService", "Safety-net: skipping — no network")
                        }
                        // Skipped sweeps still wait the full interval before the next check.
                        continue
                    }
                    // Only entries younger than 3 days
                    val cutoffTime =
                        System.currentTimeMillis() - 259_200_000L
                    // The count only gates the sweep. retryAllQueuedMessages drains the whole
                    // queue, not just these entries.
                    val activeCount = queuedMessageRepository.getActivePending(
                        maxRetries = 3,
                        cutoffTime = cutoffTime
                    ).size

                    if (activeCount > 0) {
                        if (BuildConfig.DEBUG) {
                            Log.d("StoreForwardService", "Safety-net sweep: $activeCount active queued messages")
                        }
                        retryAllQueuedMessages()
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("StoreForwardService", "Safety-net sweep failed", e)
                }
            }
        }
    }
}
