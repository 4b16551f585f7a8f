package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.QueuedMessage
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.util.NetworkStatusProvider
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex

@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository,
    private val fileStoreForwardService: FileStoreForwardService,
    private val messagingConnectionManager: MessagingConnectionManager,
    private val relayTransport: RelayTransport,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val contactRepository: ContactRepository,
    private val networkStatusProvider: NetworkStatusProvider,
    private val fileStorageRepository: FileStorageRepository,
    private val fileTransferResumeManager: FileTransferResumeManager,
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
    }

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

    /** Callback to arm an ACK watchdog; set via [setAckTimeoutHandlers]. */
    private var ackWatchdogArmer: ((contactId: String, messageId: String) -> Unit)? = null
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
        armer: (contactId: String, messageId: String) -> Unit,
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
            messageId = messageId,
            contactId = contactId,
            encryptedContent = storedContent,
            originalMessageId = originalMessageId,
            queuedAt = nowMs,
            attemptCount = 0,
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

}
