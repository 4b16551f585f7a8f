package com.cymevio.android.domain.events

import kotlinx.coroutines.flow.SharedFlow

/**
 * Public interface exposing a SharedFlow of identity rotation events.
 */
interface IdentityRotationEventBus {
    /**
     * A SharedFlow never completes, so collection runs until the collector's scope is cancelled.
     */
    val events: SharedFlow<IdentityRotationEvent>
}
