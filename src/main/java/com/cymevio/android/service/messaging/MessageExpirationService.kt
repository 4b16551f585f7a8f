/*
 * Deletes messages whose expiry time has passed, together with their file blobs, and sets expiry
 * times for burn-on-read messages. start creates an IO scope running two loops: one sweeps at a
 * fixed interval, and the other sleeps until the earliest pending expiry and then sweeps. Every
 * sweep deletes blobs first, then deletes the expired rows except those whose blob could not be
 * removed, then runs a WAL checkpoint if anything was deleted. Burn-on-read calls write a new
 * expiresAt and restart the timer loop so it wakes for the new earliest expiry. isStarted, scope
 * and both job fields are changed only while holding the instance lock.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.MessageExpirationProvider
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.NotificationCleaner
import com.cymevio.android.domain.repository.WalCheckpointProvider
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class MessageExpirationService @Inject constructor(
    private val messageRepository: MessageRepository,
    private val notificationCleaner: NotificationCleaner,
    private val walCheckpointProvider: WalCheckpointProvider
) : MessageExpirationProvider {

    companion object {
        private const val TAG = "MsgExpiration"
        private const val SWEEP_INTERVAL_MS = 60_000L
        /**
         * Floor for the timer sleep, so a past or repeated next expiry makes the loop wake at most
         * twice a second instead of spinning.
         */
        private const val MIN_TIMER_DELAY_MS = 500L
        /**
         * Used when a burn-on-read message carries no totalDurationMs.
         */
        const val BURN_ON_READ_DEFAULT_DURATION_MS = 30_000L
        const val MAX_EXPIRATION_DURATION_MS = 604_800_000L // 7 days in ms
    }

    @Volatile private var scope: CoroutineScope? = null
    @Volatile private var periodicJob: Job? = null
    @Volatile private var timerJob: Job? = null
    /**
     * Volatile because sweepExpired reads it without the lock, from IO threads, to notice a stop.
     */
    @Volatile private var isStarted = false

    fun start() {
        synchronized(this) {
            // A repeated start returns here, so only one pair of loops ever runs.
            if (isStarted) return
            isStarted = true
            // The SupervisorJob keeps one failing loop from cancelling the other loop or the
            // scope.
            val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            scope = s

            // Periodic 60-second sweep as safety net
            periodicJob = s.launch {
                // The first sweep runs at once on start, and later sweeps follow every
                // SWEEP_INTERVAL_MS.
                while (isActive) {
                    sweepExpired()
                    delay(SWEEP_INTERVAL_MS)
                }
            }

            // Precise timer for next expiration
            launchTimerLoop(s)
        }
    }

    fun stop() {
        synchronized(this) {
            if (!isStarted) return
            isStarted = false
            timerJob?.cancel()
            timerJob = null
            periodicJob?.cancel()
            periodicJob = null
            // Cancelling the scope also cancels anything else launched in it.
            scope?.cancel()
            scope = null
        }
    }

    /**
     * Delete all expired messages and their associated file blobs. Called by periodic and timer loops.
     */
    suspend fun sweepExpired() {
        // Checked again after the dispatcher switch, so a stop that lands in between still skips
        // the sweep.
        if (!isStarted) return
        withContext(Dispatchers.IO) {
            if (!isStarted) return@withContext
            try {
                val now = System.currentTimeMillis()
                // Read before deleting, because the rows that identify these contacts are gone
                // afterwards.
                val affectedContactIds = messageRepository.getContactIdsWithExpiredMessages(now)

                // Delete file blobs first (best-effort: never abort DB expiry on file IO failure).
                // Only exclude paths whose blob deletion actually failed so successful blob deletes
                // do not keep DB rows around, while failed deletes still stay as blob references.
                val expiredFilePaths = messageRepository.getExpiredFilePathsByExpiresAt(now)
                val failedBlobPaths = deleteFileBlobsBestEffort(expiredFilePaths)
                // Example: three expired blobs, one of which cannot be deleted; that path is
                // passed as an exclusion, and its rows keep their past expiresAt until a later
                // sweep.
                val deleted = if (failedBlobPaths.isEmpty()) {
                    messageRepository.deleteExpiredByExpiresAt(now)
                } else {
                    messageRepository.deleteExpiredByExpiresAtExcludingPaths(now, failedBlobPaths)
                }
                // The checkpoint and notification clearing run only when at least one row was
                // removed.
                if (deleted > 0) {
                    Log.i(TAG, "Sweep deleted $deleted expired messages")
                    walCheckpoint()

                    for (contactId in affectedContactIds) {
                        notificationCleaner.cancelNotificationsForContact(contactId)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Sweep failed", e)
            }
        }
    }

    /**
     * Trigger immediate lifecycle sweep for a single conversation.
     * Uses the same blob-before-DB invariant and failed-blob references as periodic sweep.
     */
    override suspend fun sweepForConversation(contactId: String) {
        // Unlike sweepExpired, this runs even when the service is stopped, and it cancels no
        // notifications.
        withContext(Dispatchers.IO) {
            try {
                val now = System.currentTimeMillis()
                val expiredFilePaths = messageRepository.getExpiredFilePathsByExpiresAtForContact(contactId, now)
                val failedBlobPaths = deleteFileBlobsBestEffort(expiredFilePaths)
                val deleted = if (failedBlobPaths.isEmpty()) {
                    messageRepository.deleteExpiredByExpiresAtForContact(contactId, now)
                } else {
                    messageRepository.deleteExpiredByExpiresAtForContactExcludingPaths(
                        contactId,
                        now,
                        failedBlobPaths
                    )
                }
                if (deleted > 0) {
                    Log.i(TAG, "Conversation sweep deleted $deleted messages for contact")
                    walCheckpoint()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Conversation sweep failed", e)
            }
        }
    }

    /**
     * Best-effort delete for expired file paths.
     * Returns the subset of input paths that were NOT cleanly deleted.
     * Missing files are treated as already removed.
     */
    private fun deleteFileBlobsBestEffort(paths: List<String>): List<String> {
        // An empty list returns here without touching the file system.
        if (paths.isEmpty()) return emptyList()

        val failedPaths = mutableListOf<String>()
        for (path in paths) {
            try {
                val file = File(path)
                // A file that is already missing makes delete() return false, but because
                // existedBefore is false it is not counted as a failure.
                val existedBefore = file.exists()
                val deletedNow = file.delete()
                if (existedBefore && !deletedNow) {
                    failedPaths += path
                    Log.w(TAG, "Could not delete expired file blob (will retry next sweep)")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failedPaths += path
                Log.w(TAG, "Failed to delete expired file blob: ${e.message}")
            }
        }
        return failedPaths
    }

    /**
     * Cancels and relaunches the timer loop so it queries the earliest expiry again; when the
     * service is stopped it does nothing.
     */
    fun scheduleNextTimer() {
        synchronized(this) {
            if (!isStarted) return
            scope?.let { launchTimerLoop(it) } ?: return
        }
    }

    private fun walCheckpoint() {
        walCheckpointProvider.walCheckpoint()
    }

    /**
     * Reads and replaces timerJob, so callers hold the instance lock, as start and
     * scheduleNextTimer both do.
     */
    private fun launchTimerLoop(targetScope: CoroutineScope) {
        timerJob?.cancel()
        timerJob = targetScope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                // With no next expiry the loop ends, and it stays ended until scheduleNextTimer or
                // a new start.
                val nextExpiry = messageRepository.getNextExpirationTime(now) ?: break

                // Example: now = 10,000 and nextExpiry = 10,200 gives a 500 ms sleep, while
                // nextExpiry = 40,000 gives 30,000 ms.
                val delayMs = (nextExpiry - now).coerceAtLeast(MIN_TIMER_DELAY_MS)
                delay(delayMs)

                // Sweep on timer fire
                try {
                    sweepExpired()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Sweep failed", e)
                }
            }
        }
    }

    /**
     * Trigger burn-on-read timers for all eligible messages belonging to given conversations.
     */
    override suspend fun triggerBurnOnReadForContacts(contactIds: List<String>) {
        if (contactIds.isEmpty()) return
        withContext(Dispatchers.IO) {
            // A single try wraps all contacts, so an exception for one contact skips every contact
            // after it.
            try {
                for (contactId in contactIds) {
                    val borMessages = messageRepository.getBurnOnReadMessagesNeedingExpiry(contactId)

                    for (msg in borMessages) {
                        // A message with no readAt is treated as read now, so with the default
                        // duration it expires 30 seconds from this call.
                        val readAtMs = msg.readAt ?: System.currentTimeMillis()
                        val duration = msg.totalDurationMs ?: BURN_ON_READ_DEFAULT_DURATION_MS
                        handleBurnOnRead(msg.id, readAtMs, duration, msg.expiresAt)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to trigger burn-on-read for contacts", e)
            }
        }
    }

    /**
     * Trigger burn-on-read timers for specific messages that were just marked read.
     */
    override suspend fun triggerBurnOnReadForMessages(messageIds: List<String>, readAtMs: Long) {
        if (messageIds.isEmpty()) return
        withContext(Dispatchers.IO) {
            try {
                // Every message in this call gets the same readAtMs.
                val borMessages = messageRepository.getBurnOnReadMessagesWithoutExpiry(messageIds)

                for (msg in borMessages) {
                    val duration = msg.totalDurationMs ?: BURN_ON_READ_DEFAULT_DURATION_MS
                    handleBurnOnRead(msg.id, readAtMs, duration, msg.expiresAt)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to trigger burn-on-read", e)
            }
        }
    }

    /**
     * Set burn-on-read expiration timer.
     * Takes the minimum of absoluteExpiresAtMs (if set) and readAtMs + totalDurationMs,
     * then reschedules the next expiration timer.
     */
    suspend fun handleBurnOnRead(
        messageId: String,
        readAtMs: Long,
        totalDurationMs: Long,
        absoluteExpiresAtMs: Long? = null
    ) {
        withContext(Dispatchers.IO) {
            // Example: readAtMs 1,000,000 plus 30,000 gives 1,030,000; an absolute expiry of
            // 1,010,000 is earlier, so 1,010,000 is stored.
            val durationExpiresAt = readAtMs + totalDurationMs
            val newExpiresAt = if (absoluteExpiresAtMs != null) {
                minOf(absoluteExpiresAtMs, durationExpiresAt)
            } else {
                durationExpiresAt
            }
            // Not wrapped in a try here, so a repository error reaches the caller; both trigger
            // methods catch and log it.
            messageRepository.updateExpiresAt(messageId, newExpiresAt)
        }
        // Runs after the write completes, so the restarted timer sees the new expiresAt; a batch
        // of N messages restarts the timer N times.
        scheduleNextTimer()
    }
}
