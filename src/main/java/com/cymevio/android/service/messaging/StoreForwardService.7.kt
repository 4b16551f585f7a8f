package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.QueuedMessageRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Store-and-forward delivery of queued messages.
 *
 * TTL sweep timer fires every 5 minutes and reports messages queued for
 * longer than 3 days as permanently failed.
 */
@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository
) {
    @Volatile
    private var scope: CoroutineScope? = null
    @Volatile
    private var ttlSweepJob: Job? = null
    @Volatile
    private var cleanupJob: Job? = null
    @Volatile
    private var hydrationCompleted = CompletableDeferred<Unit>()

    /**
     * No replay and 64 buffered slots with DROP_OLDEST, so emit never suspends; a slow collector
     * loses the oldest events and a late one sees none from before it subscribed.
     */
    private val _deliveryEvents = MutableSharedFlow<DeliveryEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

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

    enum class FailureReason {
        ATTEMPTS_EXHAUSTED,
        TTL_EXPIRED,
        ACK_TIMEOUT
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
                hydrationCompleted.complete(Unit)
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
    private fun calculateBackoffMs(attempt: Int): Long {
        // Clamps out-of-range attempts: a negative attempt gets 5_000 ms, attempt 2 gets 60_000
        // ms, and any attempt of 3 or more keeps getting the last entry, 300_000 ms.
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

    companion object {
        private const val TAG = "StoreForwardService"
        /**
         * 300_000 ms is 5 minutes.
         */
        private const val TTL_SWEEP_INTERVAL_MS = 300_000L
        /**
         * 3_600_000 ms is 1 hour.
         */
        private const val CLEANUP_INTERVAL_MS = 3_600_000L

        // Per-message backoff delays: index by attempt number (0-based)
        private val BACKOFF_SCHEDULE_MS = longArrayOf(5_000L, 15_000L, 60_000L, 300_000L)
    }

}
