package com.cymevio.android.presentation.state

import com.cymevio.android.domain.events.IdentityRotationEvent
import com.cymevio.android.domain.events.IdentityRotationEventBus
import com.cymevio.android.domain.repository.IdentityRotationDedupCleaner
import com.cymevio.android.domain.repository.IdentityRotationToastDedupStore
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.util.collectResilient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Owns the toast side of the verification-invalidation surface:
 *
 *  1. Subscribes to [IdentityRotationEventBus] and projects each event into an
 *     [IdentityRotationToast] on the toast bus.
 *  2. Clears single dedup records on request via [clearDedup].
 *  3. Implements [WipeLifecycleListener] so the dedup set is reset when a
 *     wipe starts.
 */
@Singleton
class IdentityRotationToastCoordinator @Inject constructor(
    private val scope: CoroutineScope,
    private val eventBus: IdentityRotationEventBus,
    private val dedupStore: IdentityRotationToastDedupStore,
) : IdentityRotationDedupCleaner,
    WipeLifecycleListener,
    IdentityRotationToastSource {
    /**
     * Capacity 4 with DROP_OLDEST means tryEmit never suspends or fails. A burst of more than 4
     * toasts before collectors catch up loses the oldest ones. With replay 0, a toast emitted
     * while nobody collects is lost.
     */
    private val _toastEvents =
        MutableSharedFlow<IdentityRotationToast>(
            replay = 0,
            extraBufferCapacity = 4,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    override val toastEvents: SharedFlow<IdentityRotationToast> = _toastEvents.asSharedFlow()

    init {
        // Subscribe to the event bus exactly once. Process events sequentially
        // so the dedup check + store write land before the next event is handled.
        // collectResilient isolates the long-lived subscription from a
        // single failing emission.
        scope.launch {
            eventBus.events.collectResilient(TAG) { event -> handle(event) }
        }
    }

    /**
     * End-to-end per-event handling: dedup check, store write, toast emission.
     *
     * Reset on wipe is owned by [onWipeStarting].
     */
    internal suspend fun handle(event: IdentityRotationEvent) {
        // The key is marked before emitting, so a toast that is dropped still counts as shown. It
        // stays suppressed until clearDedup or a wipe clears it.
        val isFirstObservation = dedupStore.markShownIfAbsent(event.dedupKey)
        if (!isFirstObservation) {
            // Repeat suppressed — no toast.
            return
        }
        // The result is ignored because DROP_OLDEST makes tryEmit always succeed.
        _toastEvents.tryEmit(
            IdentityRotationToast(
                contactId = event.contactId,
                message = "Contact ${truncateAlias(event.alias)} needs to be re-verified.",
            ),
        )
    }

    /**
     * Drops the dedup record for [dedupKey] from the store.
     *
     * Empty string is a no-op.
     */
    override suspend fun clearDedup(dedupKey: String) {
        // An empty key never reaches the store.
        if (dedupKey.isEmpty()) return
        dedupStore.clear(dedupKey)
    }

    override suspend fun onWipeStarting() {
        // Every record is dropped, so after a wipe each key can raise its toast once more.
        dedupStore.clearAll()
    }

    override fun onWipeCompleted() {
        // No-op: the dedup set is fully reset in onWipeStarting().
    }

    /**
     * A 25-character alias becomes its first 20 characters plus the ellipsis (21 characters). A
     * 20-character alias is kept as it is.
     */
    private fun truncateAlias(alias: String): String =
        if (alias.length > ALIAS_MAX_LENGTH) {
            alias.take(ALIAS_MAX_LENGTH) + ELLIPSIS
        } else {
            alias
        }

    companion object {
        private const val TAG = "IdentityRotationToast"
        private const val ALIAS_MAX_LENGTH = 20
        private const val ELLIPSIS = "…"
    }
}
