/*
 * Averages bitrate samples over a sliding window of the last five readings and publishes the
 * matching tier as a StateFlow. addSample and reset share one lock, so the window and the
 * published tier always change together.
 */
package com.cymevio.android.service.webrtc

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class BandwidthEstimator @Inject constructor() {

    companion object {
        private const val WINDOW_SIZE = 5
    }

    enum class BandwidthTier(val minKbps: Int) {
        HIGH(1500),
        MEDIUM(800),
        LOW(400),
        CRITICAL(0),
    }

    private val samples = ArrayDeque<Double>(WINDOW_SIZE)
    private val lock = Any()

    private val _currentTier = MutableStateFlow(BandwidthTier.HIGH)
    val currentTier: StateFlow<BandwidthTier> = _currentTier.asStateFlow()

    fun addSample(kbps: Double) {
        synchronized(lock) {
            // Evicting before appending caps the window at five; e.g. five samples of 2000
            // followed by 0 average 1600, still HIGH.
            if (samples.size >= WINDOW_SIZE) samples.removeFirst()
            samples.addLast(kbps)
            val smoothed = samples.average()
            _currentTier.value = classifyTier(smoothed)
        }
    }

    fun reset() {
        synchronized(lock) {
            samples.clear()
            _currentTier.value = BandwidthTier.HIGH
        }
    }

    /**
     * Floors are checked from highest down, so the first one met wins: 900 maps to MEDIUM and
     * anything under 400, negatives included, to CRITICAL.
     */
    private fun classifyTier(kbps: Double): BandwidthTier {
        return when {
            kbps >= BandwidthTier.HIGH.minKbps -> BandwidthTier.HIGH
            kbps >= BandwidthTier.MEDIUM.minKbps -> BandwidthTier.MEDIUM
            kbps >= BandwidthTier.LOW.minKbps -> BandwidthTier.LOW
            else -> BandwidthTier.CRITICAL
        }
    }
}
