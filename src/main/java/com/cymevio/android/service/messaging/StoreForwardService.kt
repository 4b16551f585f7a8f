package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.QueuedMessage
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.util.NetworkStatusProvider
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Store-and-forward delivery of queued messages.
 *
 * TTL sweep timer fires every 5 minutes and reports messages queued for
 * longer than 3 days as permanently failed.
 */
@Singleton
class StoreForwardService @Inject constructor(
    internal val queuedMessageRepository: QueuedMessageRepository,
    internal val fileStoreForwardService: FileStoreForwardService,
    internal val messagingConnectionManager: MessagingConnectionManager,
    private val relayTransport: RelayTransport,
    private val peerDiscoveryService: PeerDiscoveryService,
    internal val contactRepository: ContactRepository,
    private val networkStatusProvider: NetworkStatusProvider,
    private val fileStorageRepository: FileStorageRepository,
    internal val fileTransferResumeManager: FileTransferResumeManager,
) {

    companion object {
        private const val TAG = "StoreForwardService"
        const val MAX_ATTEMPTS_TEXT = 3

        // Max age of a queued text message (72 hours)
        const val MAX_AGE_MS = 72L * 60 * 60 * 1000
        // Max total queue size in bytes (500 MB)
        const val MAX_QUEUE_SIZE_BYTES = 500L * 1024 * 1024
        // Content > 64KB is stored as a file, not inline
        private const val INLINE_THRESHOLD_BYTES = 64 * 1024
        // Cleanup interval (1 hour)
        private const val CLEANUP_INTERVAL_MS = 60L * 60 * 1000
        // TTL sweep interval (5 minutes)
        private const val TTL_SWEEP_INTERVAL_MS = 5L * 60 * 1000
        // Safety-net timer interval while the service is started (2 minutes)
        private const val SAFETY_NET_INTERVAL_MS = 120_000L
        // Exponential backoff schedule (2s → 8s → 30s)
        private val BACKOFF_SCHEDULE_MS = longArrayOf(2000, 8000, 30000)
        // Initial retry delay
        private const val RETRY_DELAY_MS = 1000L
        /** nextRetryAt stamped on a message that has used up its attempts. */
        private const val PERMANENT_FAILURE_SENTINEL = 0
    }

    /** Classifies why a queued message failed permanently. */
    enum class FailureReason { ATTEMPTS_EXHAUSTED, TTL_EXPIRED, ACK_TIMEOUT }

    /**
     * Delivery status change event for a queued message.
     */
    data class DeliveryEvent(
        val queuedMessageId: String,
        val contactId: String,
        val success: Boolean,
        val error: String?,
        val originalMessageId: String?
    )

    /** Lifecycle-bound coroutine scope — recreated on stop(). */
    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val isStarted = java.util.concurrent.atomic.AtomicBoolean(false)
    /** Completed once hydration finishes; awaited by [awaitHydration]. */
    @Volatile
    private var hydrationCompleted = kotlinx.coroutines.CompletableDeferred<Unit>()
    @Volatile
    private var peerDiscoveryJob: Job? = null
    @Volatile
    private var connectionReadyJob: Job? = null
    @Volatile
    private var networkRestorationJob: Job? = null
    @Volatile
    private var safetyNetJob: Job? = null
    @Volatile
    private var ttlSweepJob: Job? = null
    @Volatile
    private var cleanupJob: Job? = null
    /** Guard so only one flush runs at a time. */
    private val isFlushing = AtomicBoolean(false)
    /** Tracks whether another flush was requested while one was already running. */
    private val pendingFlushRequest = AtomicBoolean(false)
    /** Per-contact mutexes for retry processing. */
    private val retryMutexes = ConcurrentHashMap<String, Mutex>()
    /** Per-fileId mutexes for file retry processing. */
    private val fileRetryMutexes = ConcurrentHashMap<String, Mutex>()

    /**
     * Callback to register an ack timeout after replaying a queued message.
     * Signature: (messageId, contactId) -> Unit
     * messageId must be the ORIGINAL message ID (from queued message), not the replay ID.
     */
    private var ackWatchdogArmer: ((messageId: String, contactId: String) -> Unit)? = null
    /** Callback to cancel the ACK watchdog for a messageId; set via [setAckTimeoutHandlers]. */
    private var ackWatchdogCanceller: ((messageId: String) -> Unit)? = null
    /** Callback to check if an ACK watchdog is pending for a messageId. */
    private var ackWatchdogChecker: ((messageId: String) -> Boolean)? = null
    /** Callback invoked when a queued message fails permanently; set via [setPermanentFailureListener]. */
    private var permanentFailureListener: (suspend (messageId: String, contactId: String, reason: FailureReason) -> Unit)? = null

    /**
     * Wires the ack-timeout watchdog callbacks into this service.
     */
    fun setAckTimeoutHandlers(
        armer: (messageId: String, contactId: String) -> Unit,
        canceller: (messageId: String) -> Unit,
        checker: (messageId: String) -> Boolean,
    ) {
        ackWatchdogArmer = armer
        ackWatchdogCanceller = canceller
        ackWatchdogChecker = checker
    }

    /**
     * With replay at 0, subscribers that join late never see earlier events. Up to 64 events can
     * be buffered for slow collectors before emit suspends.
     */
    private val _deliveryEvents = MutableSharedFlow<DeliveryEvent>(
        replay = 0,
        extraBufferCapacity = 64,
    )
    val deliveryEvents: SharedFlow<DeliveryEvent> = _deliveryEvents.asSharedFlow()

    fun start() {
        // Only the first call after construction or after stop() launches the helper jobs. Later
        // calls return at once.
        if (!isStarted.compareAndSet(false, true)) return
        Log.i(TAG, "Starting store-forward service")
        // Snapshot the current scope so every helper launches into the same one.
        val capturedScope = synchronized(this) { scope }
        startHydration(capturedScope)
        startPeerDiscoveryListener(capturedScope)
        startConnectionReadyListener(capturedScope)
        startNetworkRestorationListener(capturedScope)
        startSafetyNetTimer(capturedScope)
        startTTLSweepTimer(capturedScope)
        // Initial cleanup on start
        startCleanupJob(capturedScope)
    }


    /**
     * Registers a callback invoked when a queued message is permanently failed.
     */
    fun setPermanentFailureListener(
        listener: suspend (messageId: String, contactId: String, reason: FailureReason) -> Unit,
    ) {
        permanentFailureListener = listener
    }

    /**
     * Suspends until hydration has completed.
     *
     * Returns immediately if hydration already finished. Throws
     * CancellationException if the service is stopped before hydration
     * completes.
     */
    suspend fun awaitHydration() {
        hydrationCompleted.await()
    }

    fun stop() {
        // A second stop(), or a stop() before start(), does nothing.
        if (!isStarted.compareAndSet(true, false)) return
        Log.i(TAG, "Stopping store-forward service")
        synchronized(this) {
            peerDiscoveryJob?.cancel()
            peerDiscoveryJob = null
            connectionReadyJob?.cancel()
            connectionReadyJob = null
            networkRestorationJob?.cancel()
            networkRestorationJob = null
            safetyNetJob?.cancel()
            safetyNetJob = null
            ttlSweepJob?.cancel()
            ttlSweepJob = null
            cleanupJob?.cancel()
            cleanupJob = null
            // A cancelled scope cannot launch new coroutines, so a fresh one is installed for the
            // next start().
            scope.cancel()
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // Release current waiters and install a fresh hydration gate
            // for a subsequent start().
            hydrationCompleted.completeExceptionally(
                java.util.concurrent.CancellationException("StoreForwardService stopped")
            )
            hydrationCompleted = kotlinx.coroutines.CompletableDeferred()
            // Reset flush flags so a subsequent start() does not leave them stuck.
            isFlushing.set(false)
            pendingFlushRequest.set(false)
        }
    }

    /**
     * Queues a message for later delivery, enforces the quota and returns
     * the generated message id.
     *
     * Content larger than 64 KB is stored as a file on disk; the Room row
     * keeps only the reference returned by the storage.
     *
     * If the queue would exceed [MAX_QUEUE_SIZE_BYTES], expired items are
     * cleaned first; if there is still no room, [MessagingException] is thrown.
     */
    @Throws(MessagingException::class)
    suspend fun queueMessage(
        contactId: String,
        encryptedContent: String,
        originalMessageId: String? = null,
        expiresAt: Long? = null,
    ): String {
        // The id is generated first because a large payload's file is written under it before the
        // row exists.
        val messageId = UUID.randomUUID().toString()
        val contentBytes = encryptedContent.toByteArray()

        // Enforce quota: if full, clean expired entries and check the size again
        val currentSize = fileStorageRepository.getStoreForwardSizeBytes()
        // The quota uses the UTF-8 byte length of the content, not its character count. For
        // example, 499 MB already stored plus a 2 MB payload passes the 500 MB limit (524,288,000
        // bytes), so expired entries are cleaned before the check runs again.
        if (currentSize + contentBytes.size > MAX_QUEUE_SIZE_BYTES) {
            Log.w(TAG, "Store-forward queue full (${currentSize / 1024 / 1024}MB). Cleaning expired before queueing.")
            cleanupExpired()
            val newSize = fileStorageRepository.getStoreForwardSizeBytes()
            // Throwing here happens before any payload file is written or any row is inserted, so
            // a rejected message leaves nothing behind.
            if (newSize + contentBytes.size > MAX_QUEUE_SIZE_BYTES) {
                throw MessagingException("Store-forward queue full (500MB limit)")
            }
        }

        // Decide storage strategy: inline for small content, file for large
        val storedContent: String = if (contentBytes.size <= INLINE_THRESHOLD_BYTES) {
            encryptedContent
        } else {
            // The payload file is keyed by the new message id. The reference returned here
            // replaces the content in the stored row.
            fileStorageRepository.writeStoreForwardPayload(messageId, contentBytes)
        }

        // One timestamp serves both queuedAt and createdAt, so the two are equal on a freshly
        // queued message.
        val nowMs = System.currentTimeMillis()
        val message = QueuedMessage(
            id = messageId,
            contactId = contactId,
            encryptedContent = storedContent,
            originalMessageId = originalMessageId,
            firstQueuedAt = nowMs,
            attempts = 0,
            lastAttemptAt = null,
            expiresAt = expiresAt,
            createdAt = nowMs,
        )

        // The message counts as queued only once this insert returns. It starts with zero attempts
        // and no last attempt time.
        queuedMessageRepository.insert(message)

        val isFile = storedContent != encryptedContent

        // This returns the newly generated id, never originalMessageId.
        return messageId
    }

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

    /**
     * Internal retry implementation with bypass option.
     * @param force If true, bypasses nextRetryAt filter
     */
    private suspend fun retryQueuedMessagesInternal(contactId: String, force: Boolean): Int {
        // Only retry for mutually verified contacts
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[GATE-P4-SEND] skipping queued retry: contact not mutually verified ${contactId.take(8)}…")
            return 0
        }
        val now = System.currentTimeMillis()
        // Messages anchored more than 72 hours ago are too old to retry
        val expiryThreshold = now - 259_200_000L

        // Get all messages for this contact, then filter in-memory
        val allMessages = queuedMessageRepository.getByContactId(contactId)

        // 259,200,000 ms is 72 h. A message at 3 attempts stays excluded by the attempts check
        // alone, since its nextRetryAt of 0 always passes the timing test. Force skips only the
        // timing test.
        val messages = allMessages.filter { msg ->
            // Always apply: TTL anchor, permanent failure, client expiry
            msg.ttlAnchorMs > expiryThreshold &&
            msg.attempts < 3 &&
            (msg.expiresAt == null || msg.expiresAt > now) &&
            // Apply retry timing filter only if not forced
            (force || msg.nextRetryAt <= now) &&
            // Skip messages that are still awaiting an ack
            !isAwaitingAck(msg)
        }

        if (BuildConfig.DEBUG) {
            // The per-reason counts can overlap, because one message may fail several checks, so
            // their sum can exceed the filtered count.
            val filtered = allMessages.size - messages.size
            if (filtered > 0) {
                val expiredCount = allMessages.count { it.expiresAt != null && it.expiresAt <= now }
                val maxAttemptsCount = allMessages.count { it.attempts >= 3 }
                val tooOldCount = allMessages.count { it.ttlAnchorMs <= expiryThreshold }
                val notReadyCount = if (!force) allMessages.count { it.nextRetryAt > now } else 0
                val awaitingAckCount = allMessages.count { isAwaitingAck(it) }
                Log.d(TAG, "Filtered $filtered/${allMessages.size} messages for ${contactId.take(8)}... " +
                        "(expired=$expiredCount, maxAttempts=$maxAttemptsCount, tooOld=$tooOldCount, " +
                        "notReady=$notReadyCount, awaitingAck=$awaitingAckCount, force=$force)")
            }
        }

        if (messages.isEmpty()) {
            return 0
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Retrying ${messages.size} queued messages for contact: ${contactId.take(8)}...")
        }

        var successCount = 0

        for (queuedMessage in messages) {
            try {
                // Read encrypted content from either DB column or staging file
                val encryptedContent = if (queuedMessage.isFileBacked) {
                    // When a staging file is missing, the row is deleted without a delivery event
                    // and without counting as an attempt.
                    val bytes = fileStorageRepository.readStoreForwardPayload(queuedMessage.encryptedContent)
                    if (bytes == null) {
                        Log.w(TAG, "Staging file missing for ${queuedMessage.id}, removing from queue")
                        queuedMessageRepository.delete(queuedMessage.id)
                        continue
                    }
                    String(bytes, Charsets.UTF_8)
                } else {
                    queuedMessage.encryptedContent
                }

                var sent = false
                var sentViaDataChannel = false

                // Try direct delivery over the messaging connection first
                if (messagingConnectionManager.ensureConnection(contactId)) {
                    // Wait for connection
                    var waitAttempts = 0
                    // Waits up to 50 × 100 ms, about 5 s, for the connection to come up before
                    // falling back to the relay.
                    while (!messagingConnectionManager.hasConnection(contactId) && waitAttempts < 50) {
                        delay(100)
                        waitAttempts++
                    }

                    if (messagingConnectionManager.hasConnection(contactId)) {
                        try {
                            messagingConnectionManager.sendMessage(contactId, encryptedContent)
                            sent = true
                            sentViaDataChannel = true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (wsEx: Exception) {
                            // Direct send failed, will try the relay below
                        }
                    }
                }

                // Fall back to the relay if direct delivery failed or was unavailable
                if (!sent) {
                    // The relay gets the queue row ID, not the original message ID.
                    sent = relayTransport.send(contactId, encryptedContent, queuedMessage.id)
                }

                if (sent) {
                    // Arm the ack watchdog only for messages sent over the direct connection
                    val originalMessageId = queuedMessage.originalMessageId
                    // The watchdog is keyed by the original message ID, as the armer contract
                    // requires. Relay sends and rows without an original ID arm nothing.
                    if (sentViaDataChannel && originalMessageId != null) {
                        ackWatchdogArmer?.invoke(originalMessageId, contactId)
                    }

                    // Counts sends, not acknowledgements. A 1 s pause follows each success, so a
                    // batch of n successes takes at least n seconds.
                    successCount++
                    emitDeliveryEvent(queuedMessage.id, contactId, true, null, queuedMessage.originalMessageId)
                    // Pause between successful deliveries
                    delay(1000)
                } else {
                    // Both paths failed - DO NOT delete, apply backoff
                    val nextAttempt = queuedMessage.attempts + 1
                    // With attempts starting at 0, the third failure is permanent and its
                    // nextRetryAt is stamped with the sentinel 0.
                    if (nextAttempt >= 3) {
                        // Mark as permanent failure - will be excluded from future retries
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, PERMANENT_FAILURE_SENTINEL.toLong())
                        notifyPermanentFailure(queuedMessage, FailureReason.ATTEMPTS_EXHAUSTED)
                    } else {
                        val backoffMs = calculateBackoffMs(queuedMessage.attempts)
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, System.currentTimeMillis() + backoffMs)
                    }
                    emitDeliveryEvent(queuedMessage.id, contactId, false, "All transports failed", queuedMessage.originalMessageId)
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to deliver queued message: ${queuedMessage.id}", e)

                // Apply exponential backoff on exception
                val nextAttempt = queuedMessage.attempts + 1
                // The attempt update is guarded separately, so a database error still leads to the
                // failure notice and the delivery event below.
                try {
                    if (nextAttempt >= 3) {
                        // Mark as permanent failure - will be excluded from future retries
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, PERMANENT_FAILURE_SENTINEL.toLong())
                    } else {
                        val backoffMs = calculateBackoffMs(queuedMessage.attempts)
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, System.currentTimeMillis() + backoffMs)
                    }
                } catch (ex: CancellationException) {
                    throw ex
                } catch (dbEx: Exception) {
                    Log.e(TAG, "Failed to update attempt count", dbEx)
                }

                // Notify if permanent failure
                if (nextAttempt >= 3) {
                    notifyPermanentFailure(queuedMessage, FailureReason.ATTEMPTS_EXHAUSTED)
                }
                emitDeliveryEvent(queuedMessage.id, contactId, false, e.message, queuedMessage.originalMessageId)
            }
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Retry complete: $successCount/${messages.size} delivered")
        }
        // Only messages that were sent count here. Deleted, failed and filtered messages are
        // excluded.
        return successCount
    }

    /**
     * Contacts are retried one after another, and the result is the sum of each contact's count.
     * It returns 0 without logging when nothing is queued.
     */
    suspend fun retryAllQueuedMessages(): Int {
        val contactIds = queuedMessageRepository.getContactIdsWithQueuedMessages()
        if (contactIds.isEmpty()) return 0

        Log.i(TAG, "Retrying queued messages for ${contactIds.size} contacts")
        var totalSuccess = 0
        for (contactId in contactIds) {
            totalSuccess += retryQueuedMessages(contactId)
        }
        Log.i(TAG, "Bulk retry complete: $totalSuccess messages delivered")
        return totalSuccess
    }

    suspend fun cleanupExpired() {
        // One timestamp serves both queries, so the rows whose payload files are deleted are the
        // rows removed below.
        val currentTime = System.currentTimeMillis()
        val expiringPaths = queuedMessageRepository.getExpiredFileBackedPaths(
            Long.MIN_VALUE,
            Int.MAX_VALUE,
            currentTime
        )
        // Files go before rows: the rows hold the only record of these paths.
        for (path in expiringPaths) {
            try {
                fileStorageRepository.deleteStoreForwardPayload(path)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops. Any other failure is only
                // logged, so one bad file does not block the rest or the row deletion.
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to delete staged payload: ${e.message}")
            }
        }
        queuedMessageRepository.deleteExpiredByExpiresAt(
            now = currentTime
        )
        fileStoreForwardService.cleanupExpiredFiles()
        fileTransferResumeManager.cleanupExpiredPartials()
    }

    /**
     * Get the number of queued messages for a contact.
     */
    suspend fun getQueuedMessageCount(contactId: String): Int {
        return queuedMessageRepository.getCountByContactId(contactId)
    }

    /**
     * Get the total number of queued messages across all contacts.
     */
    suspend fun getTotalQueuedMessageCount(): Int {
        return queuedMessageRepository.getCount()
    }

    /** Exposes the FileStoreForwardService. */
    val fileStoreForward: FileStoreForwardService get() = fileStoreForwardService

    /**
     * Remove a file_backed message's temp file and DB record.
     */
    suspend fun removeQueuedMessage(messageId: String) {
        val message = queuedMessageRepository.getById(messageId)
        // For file-backed messages, encryptedContent holds the staged payload path, not the
        // content itself.
        if (message != null && message.isFileBacked) {
            // Delete the staging file
            try {
                fileStorageRepository.deleteStoreForwardPayload(message.encryptedContent)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.w(TAG, "Failed to delete staging file for $messageId: ${e.message}")
            }
        }
        // The row is deleted even if the message was not found or its file could not be removed.
        queuedMessageRepository.delete(messageId)
    }

    /**
     * Purge all queued entries that share the given original message id,
     * deleting the staged payloads of file-backed entries first.
     */
    suspend fun purgeByOriginalMessageId(originalMessageId: String) {
        val entries = queuedMessageRepository.getAllByOriginalMessageId(
            originalMessageId = originalMessageId
        )
        entries.count { it.isFileBacked }
        for (entry in entries) {
            if (entry.isFileBacked) {
                // Failures other than cancellation are silently ignored, and the rows are still
                // purged.
                try {
                    fileStorageRepository.deleteStoreForwardPayload(entry.encryptedContent)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
        queuedMessageRepository.deleteByOriginalMessageId(originalMessageId = originalMessageId)
    }

    /**
     * Alias for purging queued rows by originalMessageId.
     */
    suspend fun removeBackupByOriginalMessageId(originalMessageId: String) {
        purgeByOriginalMessageId(
            originalMessageId = originalMessageId
        )
    }

    /**
     * Clear all queued messages for a contact (entries for the conversation and payload files).
     */
    suspend fun clearQueuedMessages(contactId: String) {
        val queued = queuedMessageRepository.getByContactId(contactId)
        for (entry in queued) {
            if (entry.isFileBacked) {
                try {
                    fileStorageRepository.deleteStoreForwardPayload(entry.encryptedContent)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed file delete is only logged, and the remaining entries and the rows
                    // are still cleared.
                    Log.w("StoreForwardService", "Failed to delete staging file for ${entry.id}: ${e.message}")
                }
            }
        }
        // Rows are deleted after the files because each file's location is read from the row's
        // encryptedContent.
        queuedMessageRepository.deleteByContactId(contactId)
    }


    // ── File Store-and-Forward ─────────────────────────────────────────────────

    /**
     * Queue encoded file segments for store-and-forward delivery.
     */
    suspend fun queueFile(contactId: String, fileId: String, fileName: String, fileType: String, encodedSegments: List<Pair<Int, String>>, originalMessageId: String? = null) =
        fileStoreForwardService.queueFile(contactId, fileId, fileName, fileType, encodedSegments, originalMessageId)

    /** Check if free storage is sufficient for a staging cycle. */
    suspend fun checkFileStagingCapacity(estimatedFileSize: Long) =
        fileStoreForwardService.checkFileStagingCapacity(estimatedFileSize)

    /** Write a single file segment to staging storage. */
    suspend fun writeFileStagingSegment(fileId: String, segmentCode: Int, data: ByteArray): String =
        fileStoreForwardService.writeFileStagingSegment(fileId, segmentCode, data)

    /** Delete the entire staging directory for a file ID. */
    suspend fun deleteFileStagingDir(fileId: String) =
        fileStoreForwardService.deleteFileStagingDir(fileId)

    /**
     * Create the QueuedMessage metadata row for file staging.
     */
    suspend fun queueFileMetadata(
        contactId: String,
        fileId: String,
        fileName: String,
        fileType: String,
        nSegments: Int,
        segmentPaths: List<String>,
        originalMessageId: String? = null
    ) = fileStoreForwardService.queueFileMetadata(contactId, fileId, fileName, fileType, nSegments, segmentPaths, originalMessageId)

    /**
     * Retry delivery of file-backed store-and-forward entries for a contact.
     *
     * A per-contact mutex keeps concurrent retry triggers from running at the same time.
     */
    suspend fun retryQueuedFiles(contactId: String): Int {
        // The ConcurrentMap form of getOrPut stores the first mutex created, so racing callers for
        // one contact share it.
        val lock = fileRetryMutexes.getOrPut(contactId) { Mutex() }
        return lock.withLock { fileStoreForwardService.retryQueuedFiles(contactId) }
    }

    /** Clear all file-backed staging entries for a contact. */
    suspend fun clearQueuedFiles(contactId: String) =
        fileStoreForwardService.clearQueuedFiles(contactId)

    /**
     * Reset the queued entry for an original message ID so it can be retried.
     */
    suspend fun resetForRetry(originalMessageId: String) {
        queuedMessageRepository.resetForRetry(
            originalMessageId = originalMessageId,
            nowMs = System.currentTimeMillis()
        )
    }

    // ── Flush Orchestration ────────────────────────────────────────────────────

    /**
     * Run the retry loop, or mark a pending request if a loop is already running.
     * The loop repeats while new requests arrived during a pass.
     */
    suspend fun requestFlush() {
        // Only the caller that flips the flag from false to true runs the loop; later callers set
        // the pending flag and return without waiting for delivery.
        if (!isFlushing.compareAndSet(false, true)) {
            pendingFlushRequest.set(true)
            return
        }
        try {
            var passes = 0
            do {
                // Cleared before the pass, so a request arriving mid-pass sets it again and the
                // loop condition runs one more pass.
                pendingFlushRequest.set(false)
                awaitHydration()
                passes++
                retryAllQueuedMessages()
            } while (pendingFlushRequest.compareAndSet(true, false))
        } finally {
            // In finally, so an exception or cancellation in a pass cannot leave the flag stuck
            // and block every later flush.
            isFlushing.set(false)
        }
        if (pendingFlushRequest.get()) requestFlush()
    }

    /**
     * Increment attempts after an acknowledgement timeout. Schedules another
     * retry if attempts remain, otherwise reports a permanent failure.
     */
    suspend fun handleAckTimeout(originalMessageId: String, contactId: String) {
        val queued = queuedMessageRepository.getByOriginalMessageId(originalMessageId) ?: return

        // With the limit of 3, stored attempts 0 and 1 lead to a retry; stored attempts 2 becomes
        // 3 and reports a permanent failure.
        val newAttempts = queued.attempts + 1
        if (newAttempts < 3) {
            val backoff = calculateBackoffMs(queued.attempts)
            val nextRetryAt = System.currentTimeMillis() + backoff
            queuedMessageRepository.incrementAttempts(queued.id, nextRetryAt = nextRetryAt)
            // Retry once the backoff has elapsed
            scope.launch { flushAfterAckTimeout(queued.attempts) }
        } else {
            // A next-try time of 0 goes with an exhausted entry, which gets no further scheduled
            // flush from here.
            queuedMessageRepository.incrementAttempts(queued.id, nextRetryAt = 0L)
            notifyPermanentFailure(queued, FailureReason.ACK_TIMEOUT)
        }
    }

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
            messagingConnectionManager.connectionReady.collect(ConnectionReadyCollector(this@StoreForwardService))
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
            networkStatusProvider.networkInfo
                .map { it.transportType != "Disconnected" }
                .distinctUntilChanged()
                .collect(NetworkRestorationCollector(Ref.BooleanRef(), this@StoreForwardService))
        }
    }

    /**
     * Retry queued messages when new peers are discovered.
     * Uses 1-second debounce to batch rapid discoveries and avoid connection storms.
     */
    private fun startPeerDiscoveryListener(capturedScope: CoroutineScope) {
        peerDiscoveryJob = capturedScope.launch {
            // The count starts at 0, so the first non-empty peer list resets the attempt counters.
            peerDiscoveryService.discoveredPeers
                .debounce(1000L)
                .collect(PeerDiscoveryCollector(Ref.IntRef(), this@StoreForwardService, capturedScope))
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
                delay(SAFETY_NET_INTERVAL_MS)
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
                        maxAttempts = 3,
                        ttlCutoffMs = cutoffTime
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

    private fun startTTLSweepTimer(capturedScope: CoroutineScope) {
        ttlSweepJob = capturedScope.launch {
            awaitHydration()
            while (isActive) {
                // The delay comes before the work, so the first sweep runs one interval after
                // hydration; hydration itself covers messages already expired at startup.
                delay(TTL_SWEEP_INTERVAL_MS)
                try {
                    val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
                    val expired = queuedMessageRepository.getExpiredByFirstQueuedAt(cutoff, 3)
                    for (message in expired) {
                        notifyPermanentFailure(message, FailureReason.TTL_EXPIRED)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope ends the loop instead of being
                    // swallowed by the generic catch below.
                    throw e
                } catch (e: Exception) {
                    // Ignored; retried on the next sweep
                }
            }
        }
    }

    /**
     * Run hydration immediately, then complete the gate.
     */
    private fun startHydration(capturedScope: CoroutineScope) {
        val gate = hydrationCompleted
        capturedScope.launch {
            try {
                val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
                val expired = queuedMessageRepository.getExpiredByFirstQueuedAt(cutoff, 3)
                for (message in expired) {
                    notifyPermanentFailure(message, FailureReason.TTL_EXPIRED)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignored; the hydration gate still completes
            } finally {
                // Completing in finally opens the gate even when the expiry pass throws or is
                // cancelled, so waiters on it are never left blocked.
                gate.complete(Unit)
            }
        }
    }

    private fun startCleanupJob(capturedScope: CoroutineScope) {
        cleanupJob = capturedScope.launch {
            while (isActive) {
                delay(CLEANUP_INTERVAL_MS)
                try {
                    cleanupExpired()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Error during cleanup", e)
                }
            }
        }
    }

    /**
     * Calculate the backoff delay for the given attempt count.
     *
     * @param attempt Zero-based attempt number before the next attempt.
     * @return Delay in milliseconds.
     */
    internal fun calculateBackoffMs(attempt: Int): Long {
        // Clamps out-of-range attempts: a negative attempt gets 2_000 ms, and any attempt of 2 or
        // more keeps getting the last entry, 30_000 ms.
        val index = attempt.coerceIn(0, BACKOFF_SCHEDULE_MS.size - 1)
        return BACKOFF_SCHEDULE_MS[index]
    }

    /**
     * Emit a delivery event for the given queued message.
     */
    private suspend fun emitDeliveryEvent(
        messageId: String,
        contactId: String,
        success: Boolean,
        error: String? = null,
        originalMessageId: String? = null
    ) {
        _deliveryEvents.emit(
            DeliveryEvent(
                queuedMessageId = messageId,
                contactId = contactId,
                success = success,
                error = error,
                originalMessageId = originalMessageId
            )
        )
    }
}
