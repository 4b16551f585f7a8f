/*
 * Forwards only FAILED connection states to the wrapped downstream collector and silently drops
 * every other state.
 */
package com.cymevio.android.data.remote.signaling

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class FailedStateFilteringCollector(
    private val downstream: FlowCollector<ConnectionState>,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Repeated FAILED emissions are each forwarded, not deduplicated.
        if (value == ConnectionState.FAILED) downstream.emit(value)
    }
}
