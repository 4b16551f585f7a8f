package com.cymevio.android.service.messaging

import android.net.Uri
import android.util.Log
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.model.QueuedSendRequest
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.TransferProgressProvider
import com.cymevio.android.domain.repository.WipeLifecycleListener
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-peer FIFO send queue for outgoing file transfers.
 *
 * The queue:
 * - Allows one active send per peer at a time
 * - Queues additional sends and dequeues them when the active send completes
 * - Cancels all active sends and clears the queue on security wipe
 *
 * **Thread safety:** All queue mutations go through a [Mutex] to prevent
 * races between `enqueue()` and the send coroutine draining the queue.
 */
@Singleton
class FileSendQueueManager @Inject constructor(
    private val messagingService: MessagingService,
    private val transferTracker: TransferProgressProvider,
) : WipeLifecycleListener {

    companion object {
        private const val TAG = "FileSendQueue"

        /**
         * Maximum number of pending (not yet transmitting) sends per peer.
         */
        private const val MAX_QUEUE_DEPTH_PER_PEER = 20
    }

    // Use SupervisorJob so one failing send doesn't cancel others' scopes
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Protects [activePeers] and [queues] from concurrent mutation. */
    private val lock = Mutex()

    /**
     * Peers with an active send in progress. A peer is added when a send starts
     * and removed when its queue has been drained.
     */
    private val activePeers = mutableSetOf<String>()

    /**
     * Per-peer FIFO queue of pending sends. Only non-transmitting sends live here.
     * Keyed by contactId, ordered by insertion (FIFO via ArrayDeque).
     */
    private val queues = mutableMapOf<String, ArrayDeque<QueuedSendRequest>>()

    /** Active send jobs for targeted cancellation. Keyed by contactId (peer). */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Emits per-peer pending queue counts whenever the queue changes.
     * The map only contains peers with `> 0` pending items.
     */
    private val _queuedCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val queuedCounts: StateFlow<Map<String, Int>> = _queuedCounts.asStateFlow()

    /**
     * Enqueue a file send request. If no send is active for this peer, starts
     * immediately. Otherwise the request is queued in FIFO order.
     *
     * @param request The file send request containing all parameters.
     * @return [EnqueueResult.Sending] if started immediately,
     *         [EnqueueResult.Queued] if it was queued behind an active send,
     *         [EnqueueResult.QueueFull] if the per-peer queue limit was reached.
     */
    suspend fun enqueue(request: QueuedSendRequest): EnqueueResult {
        // The unlock is in finally so the early QueueFull return also releases the lock.
        lock.lock()
        return try {
            // Check queue depth limit before accepting
            val existingQueue = queues[request.contactId]
            // Only pending requests count toward the limit, so a peer can hold 20 queued plus the
            // one transmitting, 21 in all.
            if (existingQueue != null && existingQueue.size >= MAX_QUEUE_DEPTH_PER_PEER) {
                return EnqueueResult.QueueFull
            }

            if (request.contactId in activePeers) {
                // Peer is busy -- append to queue
                val queue = queues.getOrPut(request.contactId) { ArrayDeque() }
                queue.addLast(request)
                emitQueueCounts()
                // One-based and includes this request: position 1 means it runs right after the
                // active send.
                val position = queue.size
                // Only the first 8 characters of the contact ID go to the log.
                Log.d(TAG, "Queued ${request.displayFileName} for ${request.contactId.take(8)} " +
                        "(position=$position)")
                EnqueueResult.Queued(position)
            } else {
                // Peer is free -- start immediately
                activePeers.add(request.contactId)
                // Started lazily so the job is stored in activeJobs before any of its code runs.
                // cancelActiveSend reads activeJobs without the lock, so it can reach the send
                // from its first step.
                val job = scope.launch(start = CoroutineStart.LAZY) {
                    executeSendAndDrain(request)
                }
                activeJobs[request.contactId] = job
                job.start()
                EnqueueResult.Sending
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Remove a queued (pending) send from the queue without affecting the active transfer.
     *
     * @param requestId The unique ID of the send request to remove.
     * @return `true` if the request was found and removed, `false` if not found
     *         (already started or never queued).
     */
    suspend fun cancelQueued(requestId: String): Boolean {
        var removedFilePath: String? = null
        lock.withLock {
            // Scans every peer's queue and removes only the first request with a matching ID.
            for ((contactId, queue) in queues) {
                val request = queue.firstOrNull { it.id == requestId }
                if (request != null) {
                    queue.remove(request)
                    removedFilePath = request.stagedFilePath
                    if (queue.isEmpty()) {
                        // Empty deques are removed so queues and queuedCounts hold only peers with
                        // at least one pending request.
                        queues.remove(contactId)
                    }
                    emitQueueCounts()
                    break
                }
            }
        }
        // The deletion runs on IO outside the lock, and true is returned before it finishes.
        return removedFilePath?.let { path ->
            scope.launch(Dispatchers.IO) {
                try {
                    File(path).delete()
                } catch (_: Exception) { }
            }
            true
        } ?: false
    }

    /**
     * Cancel the active send for a specific peer (does not affect other peers).
     */
    fun cancelActiveSend(contactId: String) {
        // Cancelling the job ends the current file; requests queued behind it continue in a new
        // drain. Does nothing when no send is active.
        activeJobs[contactId]?.cancel()
    }

    /**
     * Get the number of pending (not yet dequeued) sends for a peer.
     * Does NOT include the currently active send.
     */
    suspend fun getQueueDepth(contactId: String): Int {
        lock.withLock {
            // Returning from inside withLock still releases the lock.
            return queues[contactId]?.size ?: 0
        }
    }

    // ─── Private ────────────────────────────────────────────────────────────

    /**
     * Execute the active send, then drain the queue until no more items remain
     * for this peer.
     */
    private suspend fun executeSendAndDrain(initial: QueuedSendRequest) {
        val self = currentCoroutineContext()[Job]
        var current: QueuedSendRequest? = initial
        try {
            while (current != null) {
                executeSingleSend(current)
                // Each step takes the lock on its own, so enqueue can add to the queue between
                // sends.
                current = dequeueNext(current.contactId)
            }
        } finally {
            // Mark peer as idle, unless requests are still queued for it. NonCancellable: a
            // cancelled send must still take the lock, even when it has to wait for it.
            withContext(NonCancellable) { lock.withLock {
                if (activeJobs[initial.contactId] === self) {
                    val queue = queues[initial.contactId]
                    val next = queue?.removeFirstOrNull()
                    if (next != null) {
                        if (queue.isEmpty()) queues.remove(initial.contactId)
                        emitQueueCounts()
                        val job = scope.launch(start = CoroutineStart.LAZY) {
                            executeSendAndDrain(next)
                        }
                        activeJobs[initial.contactId] = job
                        job.start()
                    } else {
                        activePeers.remove(initial.contactId)
                        activeJobs.remove(initial.contactId)
                    }
                }
            } }
        }
    }

    /**
     * Execute a single file send, updating the transfer tracker with progress.
     * Cleans up the staged file after completion/failure.
     */
    private suspend fun executeSingleSend(request: QueuedSendRequest) {
        val fileUri = Uri.fromFile(File(request.stagedFilePath))

        // Start tracking the transfer
        transferTracker.startTransfer(
            fileId = request.id,
            fileName = request.displayFileName,
            contactId = request.contactId,
            direction = TransferDirection.SEND,
        )

        Log.d(TAG, "Sending ${request.displayFileName} to ${request.contactId.take(8)}")

        try {
            var isCompleted = false
            messagingService.sendFile(request.contactId, fileUri, request.displayFileName)
                .catch { e ->
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Send failed for ${request.displayFileName}: ${e.message}")
                    transferTracker.cancelTransfer(request.id)
                }
                .collect { progress ->
                    when (progress) {
                        is FileTransferProgress.InProgress -> {
                            transferTracker.updateProgress(
                                fileId = request.id,
                                progress = progress.fraction,
                                rateBytesPerSec = progress.rateKbps * 1024f,
                            )
                        }
                        is FileTransferProgress.Completed -> {
                            isCompleted = true
                            transferTracker.completeTransfer(request.id)
                        }
                        is FileTransferProgress.Failed -> {
                            transferTracker.cancelTransfer(request.id)
                        }
                        is FileTransferProgress.Cancelled -> {
                            transferTracker.cancelTransfer(request.id)
                        }
                    }
                }
        } catch (e: CancellationException) {
            transferTracker.cancelTransfer(request.id)
            // Rethrown so the coroutine ends cancelled, which stops the drain loop and runs
            // executeSendAndDrain's finally.
            throw e
        } catch (e: Exception) {
            // Any other failure ends only this request; the next queued one still runs.
            Log.e(TAG, "Unexpected error sending ${request.displayFileName}: ${e.message}")
            transferTracker.cancelTransfer(request.id)
        } finally {
            // Clean up the staged cache file
            try {
                // Runs on every outcome, including cancellation. This is how the staged files of
                // active sends are removed during a wipe. A file the app already held (a voice
                // take in transfers) was sent as it is and is the message's own file: it stays.
                File(request.stagedFilePath).takeIf { it.parentFile?.name == "send-staging" }?.delete()
            } catch (_: Exception) { }
        }
    }

    /**
     * Dequeue the next request for a peer, or return `null` if the queue is empty.
     * Removes the peer's queue once it becomes empty.
     */
    private suspend fun dequeueNext(contactId: String): QueuedSendRequest? {
        lock.withLock {
            val queue = queues[contactId]
            if (queue != null) {
                val next = queue.removeFirstOrNull()
                if (queue.isEmpty()) {
                    queues.remove(contactId)
                }
                // Emitted while the lock is held, so the counts match the queue state.
                emitQueueCounts()
                return next
            }
            return null
        }
    }

    /**
     * Recompute and emit per-peer pending queue counts.
     * Called after enqueue, dequeue, or wipe.
     */
    private fun emitQueueCounts() {
        // Must be called with the lock held. mapValues builds a new map, so the StateFlow sees a
        // new value.
        _queuedCounts.value = queues.mapValues { (_, queue) -> queue.size }
    }

    // ─── WipeLifecycleListener ──────────────────────────────────────────────

    /**
     * Cancel ALL active sends and clear the entire queue, deleting the staged
     * files of queued sends.
     */
    override suspend fun onWipeStarting() {
        lock.withLock {
            // 1. Cancel all active send coroutines, under the lock, so an ending drain cannot
            // start the next queued send after this point.
            activeJobs.values.forEach { it.cancel() }
            // Cancelled jobs that unwind after this find their activeJobs entry already gone.
            activeJobs.clear()

            // 2. Clear all queued sends and delete staged files
            // Cleared so an enqueue after the wipe starts at once instead of queuing behind a
            // cancelled send.
            activePeers.clear()

            queues.values.forEach { queue ->
                queue.forEach { request ->
                    try {
                        // Only queued requests are handled here. Active sends delete their own
                        // staged file as they unwind.
                        File(request.stagedFilePath).delete()
                    } catch (_: Exception) { }
                }
            }
            queues.clear()

            emitQueueCounts()
        }

        Log.i(TAG, "Security wipe: cancelled all sends and cleared queue")
    }

    /**
     * All cleanup was done in [onWipeStarting].
     * No additional action needed here.
     */
    override fun onWipeCompleted() {
    }
}
