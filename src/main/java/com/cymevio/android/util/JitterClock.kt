package com.cymevio.android.util

/**
 * Supplies a delay in milliseconds sampled from the given range.
 */
interface JitterClock {
    /**
     * Return a value inside rangeMs, whose bounds are both inclusive.
     */
    fun nextDelayMs(rangeMs: LongRange): Long
}
