package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.InstancePeerProgressEvent
import com.cymevio.android.domain.model.InstanceStuckEvent
import com.cymevio.android.domain.model.InstanceVerifiedEvent

import kotlinx.coroutines.flow.SharedFlow

/**
 * Domain-layer interface for consumers observing verification state
 * events.
 */
interface VerificationEventBus {
    /** Stuck transitions. */
    val instanceStuckEvents: SharedFlow<InstanceStuckEvent>

    /** Verified transitions. */
    val instanceVerifiedEvents: SharedFlow<InstanceVerifiedEvent>

    /** Handshake-armed transitions. */
    val instanceHandshakeArmedEvents: SharedFlow<InstancePeerProgressEvent>

    /** S4-confirmed transitions. */
    val instanceS4ConfirmedEvents: SharedFlow<InstancePeerProgressEvent>
}
