package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.InstancePeerProgressEvent

/**
 * Domain-layer port for emitting verification-progress transitions:
 * the "handshake armed" and "S4 confirmed" moments.
 */
interface InstancePeerProgressEmitter {
    /** Emits when the handshake becomes armed. */
    fun emitHandshakeArmed(event: InstancePeerProgressEvent)

    /** Emits when S4 is confirmed. */
    fun emitS4Confirmed(event: InstancePeerProgressEvent)
}
