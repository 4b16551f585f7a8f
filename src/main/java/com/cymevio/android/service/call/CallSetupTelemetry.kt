package com.cymevio.android.service.call

import android.os.SystemClock
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Records timestamped milestones during call setup for performance diagnostics.
 *
 * Singleton; reused across calls via [begin()] to reset state and [finish()] to emit the
 * report of elapsed milliseconds between consecutive milestones. [cancel()] terminates without
 * output.
 */
@Singleton
class CallSetupTelemetry @Inject constructor() {

    companion object {
        private const val TAG = "CallSetupTelemetry"
    }

    private var startTime = 0L
    private val milestones = mutableListOf<Pair<String, Long>>()
    @Volatile private var isActive = false

    /**
     * Start a new telemetry session.
     * Resets any prior milestones and records the origin event.
     */
    fun begin() {
        milestones.clear()
        // elapsedRealtime is monotonic and unaffected by wall-clock changes.
        startTime = SystemClock.elapsedRealtime()
        isActive = true
        mark("call_initiated")
    }

    /**
     * Record a milestone with the current timestamp.
     * No-op if the session has not been started or has already finished.
     *
     * @param name The milestone label.
     */
    fun mark(name: String) {
        if (!isActive) return
        milestones.add(name to SystemClock.elapsedRealtime())
    }

    /**
     * Emit a report of all milestones as consecutive-milestone deltas and mark inactive.
     * No-op if the session has not been started or has already finished.
     *
     * Report format:
     *   [TELEMETRY] Call setup complete in <total>ms, then a line for each milestone-to-milestone delta
     */
    fun finish() {
        if (!isActive) return
        // Cleared first so a repeated finish returns early and the report is logged at most once.
        isActive = false

        // Includes the time from the last mark to finish. For marks at 0, 120 and 300 ms and
        // finish at 350, the lines read 120 and 180, with a total of 350.
        val total = SystemClock.elapsedRealtime() - startTime
        val report = buildString {
            appendLine("[TELEMETRY] Call setup complete in ${total}ms")
            // A single milestone gives no pairs, so only the total line is logged.
            milestones.zipWithNext().forEach { (a, b) ->
                appendLine("  ${a.first} → ${b.first}: ${b.second - a.second}ms")
            }
        }
        Log.i(TAG, report)
    }

    /**
     * Cancel the session without emitting any milestones, discarding those recorded.
     */
    fun cancel() {
        isActive = false
        milestones.clear()
    }
}
