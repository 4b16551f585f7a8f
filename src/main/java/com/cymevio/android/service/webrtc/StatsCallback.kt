/*
 * Resumes a suspended coroutine with the RTCStatsReport delivered by the stats callback, so a
 * caller can await the report as a return value.
 */
package com.cymevio.android.service.webrtc

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/**
 * Callback for getStats resumption.
 */
 class StatsCallback(
        private val continuation: CancellableContinuation<RTCStatsReport>
    ) : RTCStatsCollectorCallback {
        override fun onStatsDelivered(report: RTCStatsReport) {
            continuation.resume(report)
        }
    }
