package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.InstanceStuckEvent

/**
 * Domain-layer port for emitting stuck transitions.
 */
interface InstanceStuckEmitter {
    /**
     * Not suspend, so it can be called outside a coroutine.
     */
    fun emitStuck(event: InstanceStuckEvent)
}
