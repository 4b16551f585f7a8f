/*
 * Projects each upstream call state to its status, emitting once per upstream state.
 */
package com.cymevio.android

import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps [Flow<CallState>] to [Flow<CallStatus>] for lifecycle reactions. */
internal class CallStatusFlow(private val upstream: Flow<CallState>) : Flow<CallStatus> {
    override suspend fun collect(collector: FlowCollector<CallStatus>) {
        // Repeated equal statuses are emitted again, because nothing is filtered here.
        upstream.collect { state -> collector.emit(state.status) }
    }
}
