package com.cymevio.android.service.identity

/**
 * Handshake circuit-breaker policy: the circuit opens after [CIRCUIT_BREAKER_THRESHOLD]
 * consecutive timeouts.
 */
object HandshakePolicy {
    /**
     * Two consecutive timeouts keep the circuit closed, and the third opens it.
     */
    const val CIRCUIT_BREAKER_THRESHOLD = 3

    /** Whether [consecutiveTimeouts] has reached the circuit-breaker threshold. */
    fun isCircuitOpen(consecutiveTimeouts: Int): Boolean = consecutiveTimeouts >= CIRCUIT_BREAKER_THRESHOLD
}
