package com.cymevio.android.data.remote.signaling

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes through only FAILED states from the upstream flow.
 */
internal class FailedStateFilteringFlow(
    private val upstream: Flow<ConnectionState>,
) : Flow<ConnectionState> {
    override suspend fun collect(collector: FlowCollector<ConnectionState>) {
        // Each collect starts its own collection of upstream, so every FAILED value reaches the
        // collector.
        upstream.collect(FailedStateFilteringCollector(collector))
    }
}
