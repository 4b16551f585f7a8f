package com.cymevio.android.domain.events

/**
 * Interface for emitting identity rotation events to notify observers when a peer alias
 * is rotated.
 */
interface IdentityRotationEventEmitter {
    /**
     * This is not a suspend function, so it can be called from code outside a coroutine.
     */
    fun emit(event: IdentityRotationEvent)
}
