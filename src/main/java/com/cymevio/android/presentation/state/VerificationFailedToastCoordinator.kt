/*
 * Turns instance-stuck events from the verification event bus into toast messages. Each event
 * first passes a per-code dedup check, then joins a mutex-guarded pending batch. Every accepted
 * event restarts a 600 ms timer, so a batch is published only after a quiet gap. A wipe clears the
 * dedup store and the batch and cancels the timer, while clearForCode lets one code toast again.
 */
package com.cymevio.android.presentation.state

import com.cymevio.android.domain.model.InstanceStuckEvent
import com.cymevio.android.domain.repository.VerificationEventBus
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner
import com.cymevio.android.domain.repository.VerificationToastDedupStore
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.util.collectResilient

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class VerificationFailedToastCoordinator @Inject constructor(
    private val scope: CoroutineScope,
    private val eventBus: VerificationEventBus,
    private val dedupStore: VerificationToastDedupStore,
) : VerificationFailureDedupCleaner,
    WipeLifecycleListener {

    /**
     * With 4 extra slots and DROP_OLDEST, tryEmit never fails, and messages sent while nobody
     * collects are lost because there is no replay.
     */
    private val _toastEvents = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val toastEvents: SharedFlow<String> = _toastEvents.asSharedFlow()

    private val mutex = Mutex()
    private val pendingBatch = mutableListOf<InstanceStuckEvent>()
    private var emitJob: Job? = null

    init {
        scope.launch {
            eventBus.instanceStuckEvents.collectResilient(
                tag = "VerifyFailedToast"
            ) { event -> onEvent(event) }
        }
    }

    override suspend fun clearForCode(code: String?) {
        // Null or blank codes leave the store untouched.
        if (code.isNullOrBlank()) return
        dedupStore.clear(code)
    }

    override suspend fun onWipeStarting() {
        dedupStore.clearAll()
        // Clearing under the lock keeps a pending timer from publishing events that arrived before
        // the wipe.
        mutex.withLock {
            pendingBatch.clear()
            emitJob?.cancel()
        }
    }

    override fun onWipeCompleted() {}

    // Events arriving within the coalesce window are published together as one toast.
    private suspend fun onEvent(event: InstanceStuckEvent) {
        // Only codes the store newly marks go on, so a repeated code gives no toast until it is
        // cleared.
        val shouldShow = dedupStore.markShownIfAbsent(event.code)
        if (!shouldShow) return

        mutex.withLock {
            pendingBatch.add(event)
            // Restarting the timer merges bursts: events at 0 ms and 400 ms publish together at
            // 1000 ms.
            emitJob?.cancel()
            emitJob = scope.launch {
                delay(COALESCE_WINDOW_MS)
                publishBatch()
            }
        }
    }

    private suspend fun publishBatch() {
        val snapshot = mutex.withLock {
            // Copying and clearing under the lock sends later events to the next batch.
            pendingBatch.toList().also { pendingBatch.clear() }
        }
        if (snapshot.isEmpty()) return

        val message = if (snapshot.size == 1) {
            val alias = snapshot.first().alias.truncateAlias()
            "Couldn't verify $alias. Make sure they've added you back, then remove and add the contact again."
        } else {
            "Couldn't verify ${snapshot.size} contacts. Remove and add them again."
        }
        _toastEvents.tryEmit(message)
    }

    /**
     * A 25-character alias becomes its first 20 characters plus the ellipsis.
     */
    private fun String.truncateAlias(): String =
        if (length <= ALIAS_MAX_LENGTH) this else take(ALIAS_MAX_LENGTH) + ELLIPSIS

    companion object {
        private const val TAG = "VerifyFailedToast"
        private const val COALESCE_WINDOW_MS = 600L
        private const val ALIAS_MAX_LENGTH = 20
        private const val ELLIPSIS = "…"
    }
}
