package com.cymevio.android.domain.model

/**
 * Connection quality levels based on actual network metrics.
 * >10% packet loss or >300ms RTT = critical.
 */
enum class ConnectionQuality(val displayText: String) {
    EXCELLENT("Excellent"),
    GOOD("Good"),
    POOR("Poor"),
    CRITICAL("Critical");

    /**
     * Checks run worst-first, so one bad metric decides alone: 1% loss with 250 ms RTT is POOR.
     * Limits are exclusive, so exactly 10% loss is POOR, and 2% with 100 ms is EXCELLENT.
     */
    companion object {
        /**
         * Evaluates connection quality based on actual transport metrics.
         *
         * @param packetLossPercent Packet loss as percentage (0-100)
         * @param rttMs Round-trip time in milliseconds
         * @return ConnectionQuality level
         */
        fun evaluate(packetLossPercent: Double, rttMs: Double): ConnectionQuality = when {
            // Critical: >10% loss OR >300ms RTT
            packetLossPercent > 10.0 || rttMs > 300.0 -> CRITICAL
            // Poor: 5-10% loss OR 200-300ms RTT
            packetLossPercent > 5.0 || rttMs > 200.0 -> POOR
            // Good: 2-5% loss OR 100-200ms RTT
            packetLossPercent > 2.0 || rttMs > 100.0 -> GOOD
            // Excellent: at most 2% loss AND at most 100ms RTT
            else -> EXCELLENT
        }
    }
}
