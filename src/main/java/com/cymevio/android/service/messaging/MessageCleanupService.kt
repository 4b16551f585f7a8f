package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.UserPreferences
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Periodically deletes expired messages based on the user-configured connection lifetime.
 * Text messages and files older than the lifetime are removed, together with their local
 * attachment files. When no lifetime applies, nothing is deleted locally by this service.
 */
@Singleton
class MessageCleanupService @Inject constructor(
    private val messageRepository: MessageRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val fileStoreForwardService: FileStoreForwardService,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var cleanupJob: Job? = null
    private var isStarted = false

    companion object {
        private const val TAG = "MsgCleanup"
        /** Run cleanup once per hour */
        private const val CLEANUP_INTERVAL_MS = 3600_000L

        /** Message type filters */
        private const val TYPE_MESSAGE = "Message"
        private const val TYPE_FILE = "File"
    }

    fun start() {
        // The lock keeps concurrent start() calls to a single loop; after stop(), start() can
        // launch a new one.
        synchronized(this) {
            if (isStarted) return
            isStarted = true
            Log.d(TAG, "Started message cleanup service")
            cleanupJob = scope.launch {
                // Run immediately on start
                performCleanup()
                // Then repeat periodically
                while (isActive) {
                    // Cancellation from stop() usually lands here while the loop waits.
                    delay(CLEANUP_INTERVAL_MS)
                    performCleanup()
                }
            }
        }
    }

    fun stop() {
        synchronized(this) {
            if (!isStarted) return
            isStarted = false
            cleanupJob?.cancel()
            cleanupJob = null
        }
    }

    /**
     * Perform one-shot cleanup. Use for on-demand cleanup after user settings change.
     */
    suspend fun cleanupNow() {
        withContext(Dispatchers.IO) {
            performCleanup()
        }
    }

    private suspend fun performCleanup() {
        try {
            // Takes one snapshot of the preferences, so a later lifetime change waits for the next
            // run or cleanupNow().
            val prefs = userPreferencesRepository.userPreferences.first()
            val lifetimeMs = UserPreferences.lifetimeToMillis(prefs.connectionLifetime)
            if (lifetimeMs == null) {
                // No expiry configured: keep local messages
                return
            }

            // For a 24-hour lifetime the cutoff is now minus 86_400_000 ms.
            val cutoff = System.currentTimeMillis() - lifetimeMs

            val deletedMessages = messageRepository.deleteExpiredMessagesByType(cutoff, TYPE_MESSAGE)

            // Collect expired attachment paths before deleting their rows
            val expiredFilePaths = messageRepository.getExpiredFileLocalPaths(cutoff, TYPE_FILE)
            for (path in expiredFilePaths) {
                try {
                    // delete() returns false instead of throwing for a missing file, so paths
                    // already gone pass without a log line.
                    File(path).delete()
                } catch (e: Exception) {
                    // On the JVM this is the same class coroutines use for cancellation, so a
                    // stop() during cleanup ends the job instead of being logged as a failed
                    // deletion.
                    if (e is CancellationException) throw e
                    Log.w(TAG, "Failed to delete attachment: ${e.message}")
                }
            }

            val deletedFiles = messageRepository.deleteExpiredMessagesByType(cutoff, TYPE_FILE)

            // Also clean up expired file-store-forward records and blobs
            fileStoreForwardService.cleanupExpiredFiles()

            if (deletedMessages > 0 || deletedFiles > 0) {
                Log.i(TAG, "Deleted $deletedMessages messages, $deletedFiles files")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Message cleanup failed", e)
        }
    }
}
