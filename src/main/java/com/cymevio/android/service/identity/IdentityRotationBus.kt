package com.cymevio.android.service.identity

import android.util.Log
import com.cymevio.android.domain.events.IdentityRotationEvent
import com.cymevio.android.domain.events.IdentityRotationEventBus
import com.cymevio.android.domain.events.IdentityRotationEventEmitter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-process [IdentityRotationEventBus] impl. Backed by a [MutableSharedFlow]
 * with [BufferOverflow.DROP_OLDEST] so a producer never blocks on a slow consumer.
 *
 * Replay is 0: a consumer started after an event doesn't see it again.
 */
@Singleton
class IdentityRotationBus @Inject constructor() : IdentityRotationEventBus, IdentityRotationEventEmitter {

    /**
     * Replay 0 with 4 extra slots: with no subscriber an event is simply lost; with subscribers a
     * full buffer evicts the oldest pending event instead of suspending.
     */
    private val _events = MutableSharedFlow<IdentityRotationEvent>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Read-only view, so consumers cannot emit.
     */
    override val events: SharedFlow<IdentityRotationEvent> = _events.asSharedFlow()

    override fun emit(event: IdentityRotationEvent) {
        if (!_events.tryEmit(event)) {
            Log.w(TAG, "identity-rotation event dropped (dedupKey=${event.dedupKey})")
        }
    }

    private companion object {
        const val TAG = "IdentityRotationBus"
    }
}
