package com.cymevio.android.service.identity

import com.cymevio.android.domain.repository.VerificationEventBus
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Per-instance verification progress: how many handshake attempts with a peer instance have hit
 * the hard timeout since the last mutual confirmation (S4).
 *
 * [BilateralHandshakeService] ticks a strike at each hard timeout and reports the peer as stuck
 * once the count reaches [HandshakePolicy.CIRCUIT_BREAKER_THRESHOLD]. An S4 confirmation for the
 * instance, seen on the event bus, clears its count; so do [clearState] (the instance was remapped
 * or its contact removed) and [clearAll] (wipe).
 */
@Singleton
class VerificationProgressTracker @Inject constructor(
    private val scope: CoroutineScope,
    private val verificationEventBus: VerificationEventBus,
) {
    // Keyed by the upper-cased instance name, so callers may pass either case.
    private val strikes = ConcurrentHashMap<String, Int>()

    init {
        scope.launch {
            verificationEventBus.instanceS4ConfirmedEvents.collect { event -> clearState(event.instanceName) }
        }
    }

    /** Counts one more hard timeout for [instanceName] and returns the new count. */
    fun recordStrike(instanceName: String): Int = strikes.merge(instanceName.uppercase(), 1, Int::plus) ?: 1

    /** Hard timeouts counted for [instanceName] since its last S4, 0 when none. */
    fun strikeCount(instanceName: String): Int = strikes[instanceName.uppercase()] ?: 0

    /** Forgets the progress kept for [instanceName]. */
    fun clearState(instanceName: String) {
        strikes.remove(instanceName.uppercase())
    }

    /** Forgets the progress kept for every instance. */
    fun clearAll() {
        strikes.clear()
    }
}
