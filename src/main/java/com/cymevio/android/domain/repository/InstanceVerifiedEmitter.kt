package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.InstanceVerifiedEvent

/**
 * Domain-layer port for emitting verified transitions.
 */
interface InstanceVerifiedEmitter {
    /**
     * Not suspend, so it can be called outside a coroutine.
     */
    fun emitVerified(event: InstanceVerifiedEvent)
}
