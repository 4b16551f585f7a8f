/*
 * Draws a random delay within an inclusive millisecond range from one SecureRandom kept for the
 * singleton's lifetime.
 */
package com.cymevio.android.util

import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.ranges.LongRange

/**
 * Production [JitterClock]. Uses a single shared [SecureRandom] instance.
 */
@Singleton
class SecureRandomJitterClock @Inject constructor() : JitterClock {

    private val random = SecureRandom()

    override fun nextDelayMs(rangeMs: LongRange): Long {
        val first = rangeMs.first
        val last = rangeMs.last
        if (last <= first) return first
        val span = (last - first) + 1
        // Kotlin's % keeps the dividend's sign. With nextLong = -7 and span = 5, -7 % 5 = -2, then
        // 3 % 5 = 3.
        val offset = (random.nextLong() % span + span) % span // keep the offset non-negative
        return first + offset
    }
}
