package com.cymevio.android.service.auditor

import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Process-wide responder inbound pressure: single-flight queue depth and the number of
 * offers currently in flight. Both counters never go below zero.
 */
@Singleton
class ResponderInboundGauge @Inject constructor() {

    /**
     * The two counters are independent, and nothing here resets them.
     */
    private val backlog = AtomicInteger(0)
    private val offersInFlight = AtomicInteger(0)

    fun onInboundEnqueued() {
        backlog.incrementAndGet()
    }

    fun onInboundDequeued() {
        // A dequeue without a matching enqueue leaves 0 instead of going negative. For example, 0
        // stays 0 and 2 becomes 1.
        backlog.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    fun onOfferStarted() {
        offersInFlight.incrementAndGet()
    }

    fun onOfferFinished() {
        offersInFlight.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    /**
     * A point-in-time read that may change immediately after it returns.
     */
    fun queueDepth(): Int = backlog.get()

    fun concurrentOffersInFlight(): Int = offersInFlight.get()
}
