package com.cymevio.android.service.webrtc

import com.cymevio.android.util.JitterClock

import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Manages ICE restart attempts for WebRTC connections.
 *
 * When an ICE connection fails, this manager:
 * 1. Tracks the number of restart attempts per contact
 * 2. Calculates exponential backoff delays
 * 3. Determines when to attempt a restart or give up
 *
 * Thread-safe for concurrent access from multiple contexts.
 */
@Singleton
class IceRestartManager @Inject constructor(
    private val jitterClock: JitterClock,
) {

    companion object {
        /** Base delay for first restart attempt in milliseconds */
        const val BASE_DELAY_MS = 1000L

        /** Maximum delay cap in milliseconds */
        const val MAX_DELAY_MS = 30000L

        /** Maximum number of restart attempts before giving up */
        const val MAX_RESTART_ATTEMPTS = 5

        /** Number of attempts before suggesting relay-only fallback */
        const val RELAY_FALLBACK_THRESHOLD = 2
    }

    /**
     * One entry per contact. attempt counts the failures since the last success or reset.
     */
    data class RestartState(
        val contactId: String,
        val attempt: Int,
        val lastAttemptTime: Long,
    )

    private val restartStates = ConcurrentHashMap<String, RestartState>()

    /**
     * Called when ICE failure is detected for a contact.
     *
     * @param contactId The contact whose connection failed
     * @return Delay in milliseconds before next restart attempt, or null if should give up
     */
    fun onIceFailure(contactId: String): Long? {
        /**
         * compute is atomic per key, so concurrent failures for one contact each get a distinct
         * attempt number.
         */
        val state = restartStates.compute(contactId) { _, existing ->
            val newAttempt = (existing?.attempt ?: 0) + 1
            RestartState(
                contactId = contactId,
                attempt = newAttempt,
                lastAttemptTime = System.currentTimeMillis(),
            )
        }

        /**
         * The lambda always returns a state, so compute never yields null here.
         */
        val attempt = state?.attempt ?: return null

        // Give up after max attempts
        if (attempt > MAX_RESTART_ATTEMPTS) {
            // From the sixth failure on, this returns null. The entry is kept, so attempts keep
            // rising and null is returned until reset or success.
            return null
        }

        return calculateBackoffDelay(attempt)
    }

    /**
     * Calculates exponential backoff delay with jitter.
     * Formula: BASE_DELAY_MS * 2^(attempt-1) + jitter, capped at MAX_DELAY_MS
     *
     * @param attempt The current restart attempt number (1-based)
     * @return Delay in milliseconds
     */
    internal fun calculateBackoffDelay(attempt: Int): Long {
        // Capping the shift at 20 keeps the product within Long. Attempts 1 to 5 give 1, 2, 4, 8
        // and 16 s before jitter.
        val exponentialDelay = BASE_DELAY_MS * (1L shl (attempt - 1).coerceAtMost(20)) // Prevent overflow
        // Jitter ranges from 0 to 30% of the exponential part. For attempt 3, that is 4000 ms plus
        // up to 1200 ms.
        val jitter = jitterClock.nextDelayMs(0L..(exponentialDelay * 0.3).toLong()) // Up to 30% jitter
        // The cap applies after jitter is added. Attempt 5 can reach 20.8 s, and attempts past it
        // would hit 30 s.
        return (exponentialDelay + jitter).coerceAtMost(MAX_DELAY_MS)
    }

    /**
     * Called when ICE restart succeeds. Resets the attempt counter for the contact.
     *
     * @param contactId The contact whose connection recovered
     */
    fun onIceRestartSuccess(contactId: String) {
        restartStates.remove(contactId)
    }

    /**
     * Gets the current restart attempt number for a contact.
     *
     * @param contactId The contact to check
     * @return Current attempt number (0 if no failures, 1+ for ongoing attempts)
     */
    fun getCurrentAttempt(contactId: String): Int {
        return restartStates[contactId]?.attempt ?: 0
    }

    /**
     * Resets all state for a contact.
     *
     * @param contactId The contact to reset
     */
    fun reset(contactId: String) {
        restartStates.remove(contactId)
    }

    /**
     * Resets all state for all contacts.
     */
    fun resetAll() {
        restartStates.clear()
    }

    /**
     * Checks if a restart should be attempted based on current state.
     *
     * @param contactId The contact to check
     * @return true if restart should be attempted
     */
    fun shouldAttemptRestart(contactId: String): Boolean {
        val attempt = restartStates[contactId]?.attempt ?: 0
        // This is false once five failures are recorded, even though onIceFailure still returns a
        // delay for the fifth.
        return attempt < MAX_RESTART_ATTEMPTS
    }

    /**
     * Calculates time since last restart attempt.
     *
     * @param contactId The contact to check
     * @return Milliseconds since last attempt, or null if no attempts recorded
     */
    fun getTimeSinceLastAttempt(contactId: String): Long? {
        // Uses wall-clock time, so a clock change can make the result negative.
        return restartStates[contactId]?.let { state ->
            System.currentTimeMillis() - state.lastAttemptTime
        }
    }

    /**
     * Gets remaining restart attempts before giving up.
     *
     * @param contactId The contact to check
     * @return Number of remaining attempts (0-MAX_RESTART_ATTEMPTS)
     */
    fun getRemainingAttempts(contactId: String): Int {
        val currentAttempt = restartStates[contactId]?.attempt ?: 0
        // Coerced because attempt keeps rising past the maximum on further failures.
        return (MAX_RESTART_ATTEMPTS - currentAttempt).coerceAtLeast(0)
    }

    /**
     * Checks if any contacts have active restart attempts.
     *
     * @return true if there are active restart attempts
     */
    fun hasActiveRestarts(): Boolean {
        return restartStates.isNotEmpty()
    }

    /**
     * Gets all contacts with active restart attempts.
     *
     * @return Set of contact IDs with ongoing restart attempts
     */
    fun getActiveRestartContacts(): Set<String> {
        // A copy, so later map changes do not affect what callers hold.
        return restartStates.keys.toSet()
    }

    /**
     * Determines if relay-only mode should be suggested for better connectivity.
     *
     * @param contactId The contact to check
     * @return true if relay-only mode is recommended
     */
    fun shouldFallbackToRelay(contactId: String): Boolean {
        val attempt = restartStates[contactId]?.attempt ?: 0
        // True from the second recorded failure onward, including after retries have been given
        // up.
        return attempt >= RELAY_FALLBACK_THRESHOLD
    }
}
