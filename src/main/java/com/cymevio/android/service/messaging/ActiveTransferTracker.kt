package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.domain.model.TransferDirection
import com.cymevio.android.domain.repository.TransferProgressProvider
import javax.inject.Inject
import javax.inject.Singleton
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

@Singleton
class ActiveTransferTracker @Inject constructor() : TransferProgressProvider {

    /**
     * SupervisorJob keeps one failed child, such as a removal job, from cancelling the scope and
     * with it the stale sweeper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _transfers = MutableStateFlow<Map<String, ActiveTransfer>>(emptyMap())
    private val completionJobs = ConcurrentHashMap<String, Job>()

    override val activeTransfers: StateFlow<Map<String, ActiveTransfer>> = _transfers.asStateFlow()

    override fun activeTransfersList(): Flow<List<ActiveTransfer>> =
        _transfers.map { it.values.toList() }

    override fun startTransfer(
        fileId: String,
        fileName: String,
        contactId: String,
        direction: TransferDirection,
    ) {
        // Cancel any pending completion-removal for this fileId
        completionJobs.remove(fileId)?.cancel()

        // An existing entry is kept as is, so a repeated start never resets progress, rate or
        // lastUpdatedAt.
        _transfers.update { current ->
            // Do not create a new transfer if one already exists for this fileId
            if (fileId in current) return@update current
            current + (fileId to ActiveTransfer(
                fileId = fileId,
                fileName = fileName,
                contactId = contactId,
                direction = direction,
            ))
        }
    }

    /**
     * Updates for an unknown fileId are dropped, so progress reported before startTransfer is
     * lost.
     */
    override fun updateProgress(fileId: String, progress: Float, rateBytesPerSec: Float) {
        _transfers.update { current ->
            val existing = current[fileId] ?: return@update current
            current + (fileId to existing.copy(
                progress = progress.coerceIn(0f, 1f),
                rateBytesPerSec = rateBytesPerSec,
                lastUpdatedAt = System.currentTimeMillis(),
            ))
        }
    }

    override fun completeTransfer(fileId: String) {
        // Set progress to 1.0, then remove from map after a short delay
        _transfers.update { current ->
            val existing = current[fileId] ?: return@update current
            current + (fileId to existing.copy(progress = 1f))
        }

        completionJobs.remove(fileId)?.cancel()
        // The entry stays visible at 1.0 for 1.5 s before removal. The finally block clears the
        // job entry, if it is still this job's, whether the delay finished or was cancelled.
        completionJobs[fileId] = scope.launch {
            try {
                delay(COMPLETION_DISPLAY_MS)
                _transfers.update { it - fileId }
            } finally {
                completionJobs.remove(fileId, coroutineContext.job)
            }
        }
    }

    override fun cancelTransfer(fileId: String) {
        // Cancelling first stops a pending removal job from acting on this fileId later.
        completionJobs.remove(fileId)?.cancel()
        _transfers.update { it - fileId }
    }

    init {
        // Stale sweeper: remove RECEIVE transfers whose lastUpdatedAt is older
        // than STALE_TRANSFER_TIMEOUT_MS, then check again after the next interval.
        scope.launch {
            // With a 15 s interval and a 60 s timeout, a stalled RECEIVE entry goes 60 to 75 s
            // after its last update. SEND entries are never swept.
            while (true) {
                delay(STALE_SWEEP_INTERVAL_MS)
                val now = System.currentTimeMillis()
                _transfers.update { current ->
                    current.filter { (_, transfer) ->
                        !(transfer.direction == TransferDirection.RECEIVE &&
                            now - transfer.lastUpdatedAt >= STALE_TRANSFER_TIMEOUT_MS)
                    }
                }
            }
        }
    }

    /**
     * Cancels all pending completion-removal jobs and the internal coroutine scope.
     */
    fun shutdown() {
        completionJobs.values.forEach { it.cancel() }
        completionJobs.clear()
        // Cancelling the scope also stops the sweeper loop. Launches made afterwards do not run
        // their bodies.
        scope.cancel()
    }

    companion object {
        private const val COMPLETION_DISPLAY_MS = 1500L
        private const val STALE_SWEEP_INTERVAL_MS = 15_000L
        private const val STALE_TRANSFER_TIMEOUT_MS = 60_000L
    }
}
