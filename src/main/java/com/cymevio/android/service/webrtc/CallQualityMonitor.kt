/*
 * Polls WebRTC stats every two seconds on the main dispatcher, turning per-interval packet loss
 * and round-trip time into a ConnectionQuality StateFlow and passing available outgoing bitrate to
 * BandwidthEstimator. start calls stop first, so a new polling job replaces any earlier one and
 * the counters begin again from zero. stop also sets quality back to EXCELLENT and resets the
 * estimator. Packet counts in the stats are cumulative, so the previous totals are kept between
 * polls to turn them into per-interval deltas.
 */
package com.cymevio.android.service.webrtc

import android.util.Log

import com.cymevio.android.domain.model.ConnectionQuality

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.webrtc.RTCStatsReport

@Singleton
class CallQualityMonitor @Inject constructor(
    private val bandwidthEstimator: BandwidthEstimator,
) {

    companion object {
        private const val TAG = "CallQuality"
        private const val POLL_INTERVAL_MS = 2000L
    }

    private val _connectionQuality = MutableStateFlow(ConnectionQuality.EXCELLENT)
    val connectionQuality: StateFlow<ConnectionQuality> = _connectionQuality.asStateFlow()

    @Volatile private var pollingJob: Job? = null

    @Volatile private var prevPacketsLost: Long = 0
    @Volatile private var prevPacketsReceived: Long = 0

    fun start(webRTCClient: WebRTCClient, scope: CoroutineScope) {
        stop()
        Log.d(TAG, "Started call quality monitoring")
        pollingJob = scope.launch(Dispatchers.Main) {
            // The first poll waits a full interval, so no stats are read right after start.
            delay(POLL_INTERVAL_MS)
            while (isActive) {
                try {
                    val report = webRTCClient.getStats()
                    if (report != null) processStatsReport(report)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Stats poll failed", e)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        val job = pollingJob
        pollingJob = null
        job?.cancel()

        prevPacketsLost = 0
        prevPacketsReceived = 0

        _connectionQuality.value = ConnectionQuality.EXCELLENT
        bandwidthEstimator.reset()
    }

    internal fun processStatsReport(report: RTCStatsReport) {
        var totalPacketsReceived = 0L
        var totalPacketsLost = 0L
        var networkRTT: Double? = null
        var availableBitrate: Double? = null

        // Packets are summed over every inbound-rtp entry; for RTT and bitrate, the last succeeded
        // candidate-pair in iteration order wins.
        report.statsMap.values.forEach { statsItem ->
            val type = statsItem.type

            when (type) {
                "inbound-rtp" -> {
                    totalPacketsReceived += (statsItem.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                    totalPacketsLost += (statsItem.members["packetsLost"] as? Number)?.toLong() ?: 0L
                }
                "candidate-pair" -> {
                    if (statsItem.members["state"] == "succeeded") {
                        networkRTT = (statsItem.members["currentRoundTripTime"] as? Number)?.toDouble()
                        availableBitrate = (statsItem.members["availableOutgoingBitrate"] as? Number)?.toDouble()
                    }
                }
            }
        }

        // availableOutgoingBitrate is in bits per second, so dividing by 1000 gives kbps.
        availableBitrate?.let { bandwidthEstimator.addSample(it / 1000.0) }

        val deltaPacketsReceived = totalPacketsReceived - prevPacketsReceived
        val deltaPacketsLost = totalPacketsLost - prevPacketsLost

        prevPacketsReceived = totalPacketsReceived
        prevPacketsLost = totalPacketsLost

        // Example: the previous totals were 1000 received and 10 lost, and now 1090 and 20, giving
        // 90 and 10 in this interval, so loss is 10/100 = 10%. With no packets in the interval,
        // loss counts as 0%.
        val totalDelta = deltaPacketsReceived + deltaPacketsLost
        val packetLossPercent = if (totalDelta > 0) {
            (deltaPacketsLost.toDouble() / totalDelta) * 100.0
        } else 0.0

        // currentRoundTripTime is in seconds, and a missing value counts as 0 ms.
        val rttMs = (networkRTT ?: 0.0) * 1000.0

        val quality = ConnectionQuality.evaluate(packetLossPercent, rttMs)
        _connectionQuality.value = quality
    }
}
