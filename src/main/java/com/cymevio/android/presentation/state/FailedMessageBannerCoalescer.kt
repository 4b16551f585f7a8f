/*
 * Counts distinct messages whose status turns FAILED and publishes that count through pendingCount
 * only after failures stop arriving for two seconds. The count is then cleared after five more
 * seconds, or at once by dismiss. A single mutex guards the pending id set and both jobs, because
 * the collector, the delayed jobs and dismiss all touch them from separate coroutines.
 */
package com.cymevio.android.presentation.state

import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.repository.MessageStatusUpdatesProvider
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class FailedMessageBannerCoalescer @Inject constructor(
    private val scope: CoroutineScope,
    private val statusProvider: MessageStatusUpdatesProvider,
) {

    /**
     * Stays 0 while failures are still being debounced, and is reset to 0 by dismiss or auto-hide.
     */
    private val _state = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _state.asStateFlow()

    private val mutex = Mutex()
    private val pendingIds = linkedSetOf<String>()
    private var emitJob: Job? = null
    private var autoHideJob: Job? = null

    init {
        scope.launch {
            statusProvider.messageStatusUpdates.collect { update ->
                if (update.newStatus == MessageStatus.FAILED) {
                    onFailure(update.messageId)
                }
            }
        }
    }

    fun dismiss() {
        scope.launch {
            mutex.withLock {
                pendingIds.clear()
                _state.value = 0
                emitJob?.cancel()
                autoHideJob?.cancel()
            }
        }
    }

    // Each new failure restarts the debounce window, so bursts are reported once.
    private suspend fun onFailure(messageId: String) {
        mutex.withLock {
            // Returning here means a repeated failure of a pending id neither raises the count nor
            // restarts the window.
            if (!pendingIds.add(messageId)) return

            emitJob?.cancel()
            autoHideJob?.cancel()
            emitJob = scope.launch {
                delay(DEBOUNCE_WINDOW_MS)
                publishAndScheduleHide()
            }
        }
    }

    private suspend fun publishAndScheduleHide() {
        mutex.withLock {
            val n = pendingIds.size
            // With no pending ids, nothing is published and no hide is scheduled.
            if (n == 0) return
            _state.value = n
            autoHideJob?.cancel()
            // For example, failures at 0 s and 1.5 s publish 2 at 3.5 s and clear at 8.5 s.
            autoHideJob = scope.launch {
                delay(AUTO_HIDE_MS)
                mutex.withLock {
                    pendingIds.clear()
                    _state.value = 0
                }
            }
        }
    }

    companion object {
        private const val DEBOUNCE_WINDOW_MS = 2000L
        private const val AUTO_HIDE_MS = 5000L
    }
}
