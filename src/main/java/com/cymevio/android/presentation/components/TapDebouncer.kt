package com.cymevio.android.presentation.components

import android.os.SystemClock

/**
 * Drops taps that come within [durationMs] of the last tap it let through, so a double tap on a
 * call button starts one call.
 */
class TapDebouncer(private val durationMs: Long) {
    private var lastAcceptedAt = Long.MIN_VALUE

    /** Runs [action] unless a tap was let through less than [durationMs] ago. */
    fun run(action: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        if (lastAcceptedAt != Long.MIN_VALUE && now - lastAcceptedAt < durationMs) return
        lastAcceptedAt = now
        action()
    }
}
