package com.cymevio.android.service.signaling

import android.util.Log

import com.cymevio.android.domain.repository.NetworkHealthProvider

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * NetworkHealthMonitor — Prevents false "offline" alarms on transient connectivity loss.
 *
 * This monitor tracks discovery service health and only reports the network as
 * unhealthy after N consecutive failures. After recovering from an outage, a
 * cooldown period prevents premature offline detection while the network state
 * re-stabilizes.
 *
 * Usage:
 *   - Call [reportSuccess] after each successful peer list fetch
 *   - Call [reportFailure] after each failed peer list fetch
 *   - Observe [isHealthy] to gate offline detection
 *   - Call [isInRecoveryCooldown] to skip offline marking during re-stabilization
 */
@Singleton
class NetworkHealthMonitor @Inject constructor() : NetworkHealthProvider {

    companion object {
        private const val TAG = "NetworkHealth"

        /**
         * After this many consecutive failures, consider the network unhealthy.
         */
        private const val MAX_CONSECUTIVE_FAILURES = 3

        /**
         * Cooldown after recovering from network outage.
         * When network transitions unhealthy→healthy, skip offline
         * marking for this many ms.
         */
        private const val RECOVERY_COOLDOWN_MS = 30_000L
    }

    private var consecutiveFailures = 0

    /**
     * Timestamp when network last recovered from unhealthy state.
     * 0 = never recovered (or cleared by reset()).
     *
     * NOTE: reset() clears both consecutiveFailures AND recoveryTimestamp.
     */
    @Volatile
    private var recoveryTimestamp: Long = 0L

    private val lock = Any()

    /**
     * Starts healthy, so nothing is reported offline before the first fetch.
     */
    private val _isHealthy = MutableStateFlow(true)
    override val isHealthy: StateFlow<Boolean> = _isHealthy.asStateFlow()

    /**
     * Check if we're in the recovery cooldown window after network outage.
     * When true, callers should skip marking peers offline — the network
     * issue is too recent for reliable detection.
     */
    val isInRecoveryCooldown: Boolean
        get() {
            // Read once into a local; the getter takes no lock.
            val ts = recoveryTimestamp
            // A value of 0 means no recovery has been recorded. Example: recovery at t gives true
            // up to t+29999 ms and false from t+30000.
            return ts > 0 && System.currentTimeMillis() - ts < RECOVERY_COOLDOWN_MS
        }

    /**
     * Called after a successful peer discovery.
     * Resets failure count and sets healthy state.
     * Records recovery timestamp if transitioning from unhealthy.
     */
    fun reportSuccess() {
        // The lock keeps the failure count and the health flag consistent between concurrent
        // reports.
        synchronized(lock) {
            // Read before the flag changes, so the timestamp is set only on an unhealthy→healthy
            // transition. Repeated successes never extend the cooldown.
            val wasUnhealthy = !_isHealthy.value
            consecutiveFailures = 0
            if (wasUnhealthy) {
                _isHealthy.value = true
                recoveryTimestamp = System.currentTimeMillis()
                Log.i(TAG, "Network recovered — cooldown ${RECOVERY_COOLDOWN_MS}ms before offline detection")
            }
        }
    }

    /**
     * Called after a failed peer discovery.
     * Increments failure count; sets unhealthy after [MAX_CONSECUTIVE_FAILURES].
     * On transition to unhealthy, logs a warning for diagnostics.
     */
    fun reportFailure() {
        synchronized(lock) {
            consecutiveFailures++
            Log.d(TAG, "Discovery failure #$consecutiveFailures (threshold=$MAX_CONSECUTIVE_FAILURES)")
            // With a threshold of 3, failures 1 and 2 stay healthy and the 3rd flips the flag.
            // Later failures keep counting but don't flip or log again.
            if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES && _isHealthy.value) {
                Log.w(TAG, "Network marked unhealthy")
                _isHealthy.value = false
            }
        }
    }

    /**
     * Reset to initial healthy state.
     * Also clears recovery cooldown since we're starting fresh.
     */
    fun reset() {
        synchronized(lock) {
            consecutiveFailures = 0
            // Ends any running cooldown without starting a new one, unlike reportSuccess.
            recoveryTimestamp = 0L
            if (!_isHealthy.value) {
                _isHealthy.value = true
            }
        }
    }
}
