package com.cymevio.android.service.messaging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapped flow used by the network restoration listener.
 */
class NetworkRestorationFlow(
    private val upstream: Flow<Boolean>
) : Flow<Boolean> {

    /**
     * A new wrapper is built for each collection, so separate collectors never share one.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(NetworkRestorationFlowCollector(collector))
    }
}
