package com.cymevio.android

import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.CallStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `true` whenever the call status in [CallManager.callState] is anything other than
 * [CallStatus.IDLE].
 */
internal class CallBusyFlow(private val upstream: Flow<CallState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits once per upstream state, so repeated non-idle states emit true again.
        upstream.collect { collector.emit(it.status != CallStatus.IDLE) }
    }
}
