package com.cymevio.android

import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.service.call.CallForegroundService

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Starts [CallForegroundService] whenever the call status changes to something other than
 * [CallStatus.IDLE] or [CallStatus.ENDED]. The current call info is read when the service is
 * started.
 */
internal suspend fun CallActivity.collectCallStatus() {
    // Only status changes pass, so moving between two different non-idle statuses calls startCall
    // again.
    callManager.callState
        .map { it.status }
        .distinctUntilChanged()
        .collect { status ->
            if (status != CallStatus.IDLE && status != CallStatus.ENDED) {
                // Display name and video flag come from the latest state; a null name falls back
                // to "Call".
                val callState = callManager.callState.value
                CallForegroundService.startCall(
                    this,
                    callState.remoteDisplayName ?: "Call",
                    callState.hasVideo,
                )
            }
        }
}
