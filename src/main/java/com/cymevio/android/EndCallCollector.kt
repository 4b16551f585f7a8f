/*
 * Stops the call foreground service through the activity whenever a received status is idle or
 * ended; other statuses are ignored.
 */
package com.cymevio.android

import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.service.call.CallForegroundService

import kotlinx.coroutines.flow.FlowCollector

internal class EndCallCollector(
    private val activity: CallActivity,
) : FlowCollector<CallStatus> {
    override suspend fun emit(value: CallStatus) {
        // Each such emission calls endCall again, because repeats are not filtered here.
        if (value == CallStatus.IDLE || value == CallStatus.ENDED) {
            // Stop the in-call service when the call ends.
            CallForegroundService.endCall(activity)
        }
    }
}
