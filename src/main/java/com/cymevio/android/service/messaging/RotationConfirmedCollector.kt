package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.RotationEvent

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for rotation events; hands each one to
 * handleOwnRotationConfirmed().
 */
class RotationConfirmedCollector(
    private val impl: MessagingServiceImpl
) : FlowCollector<RotationEvent> {
    /**
     * The event's contents are ignored; every emission triggers the same call.
     */
    override suspend fun emit(value: RotationEvent) {
        impl.handleOwnRotationConfirmed()
    }
}
