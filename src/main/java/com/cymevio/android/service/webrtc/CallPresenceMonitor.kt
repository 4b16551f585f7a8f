/*
 * Tracks whether each call peer is still reachable, once its data channel is open and ICE is
 * connected. A repeating tick checks how long the peer has been silent. When it is too quiet, the
 * tick sends a numbered ping and starts a pong deadline. Missed deadlines raise a miss count that
 * reports reconnecting and then death to the delegate; a matching pong or fresh inbound traffic
 * clears it. Every state change runs on a single-threaded dispatcher, so the public methods only
 * post work and the peers map needs no lock. ICE disconnects are debounced so that short flaps do
 * not pause monitoring.
 */
package com.cymevio.android.service.webrtc

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * clock must return monotonic milliseconds. With the defaults, a peer counts as quiet after 4s of
 * silence. Each ping then waits 2s for its pong. The third miss reports reconnecting and the fifth
 * reports death, so at least 6s of pinging pass before reconnecting is reported.
 */
class CallPresenceMonitor(
    private val sender: Sender,
    private val delegate: Delegate,
    parentScope: CoroutineScope,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val tickIntervalMs: Long = Defaults.TICK_INTERVAL_MS,
    private val quietThresholdMs: Long = Defaults.QUIET_THRESHOLD_MS,
    private val pongDeadlineMs: Long = Defaults.PONG_DEADLINE_MS,
    private val reconnectingMissCount: Int = Defaults.RECONNECTING_MISS_COUNT,
    private val deadMissCount: Int = Defaults.DEAD_MISS_COUNT,
    private val resumeGraceMs: Long = Defaults.RESUME_GRACE_MS,
    private val iceFlapDebounceMs: Long = Defaults.ICE_FLAP_DEBOUNCE_MS,
    serialDispatcher: CoroutineDispatcher = defaultSerialDispatcher(),
) {
    object Defaults {
        const val TICK_INTERVAL_MS = 1_000L
        const val QUIET_THRESHOLD_MS = 4_000L
        const val PONG_DEADLINE_MS = 2_000L
        const val RECONNECTING_MISS_COUNT = 3
        const val DEAD_MISS_COUNT = 5
        const val RESUME_GRACE_MS = 3_000L
        // Delay before an ICE disconnect pauses monitoring; a reconnect inside
        // this window suppresses the flap.
        const val ICE_FLAP_DEBOUNCE_MS = 2_000L
    }

    interface Sender {
        fun lastInboundAtMs(peerId: String): Long?
        fun sendPing(peerId: String, seq: Long)
    }

    interface Delegate {
        fun presenceMonitorDidEnterReconnectingFor(peerId: String)
        fun presenceMonitorDidExitReconnectingFor(peerId: String)
        fun presenceMonitorDidDetectDeathFor(peerId: String)
    }

    companion object {
        private const val TAG = "CallPresenceMonitor"
        internal fun defaultSerialDispatcher(): CoroutineDispatcher =
            Dispatchers.Default.limitedParallelism(1)

        /**
         * Starting at most at Long.MAX_VALUE shr 1 keeps the value positive and leaves about
         * 4.6e18 increments of nextSeq before it could overflow.
         */
        private fun randomPositiveSeq(): Long = (1L..(Long.MAX_VALUE shr 1)).random()
    }

    // Idle is the state before any arming or after a data-channel close, and Paused is the state
    // after an ICE loss; tryArm restarts the tick loop only from these two. Pinged holds the
    // sequence number whose pong is awaited.
    private sealed class PeerState {
        object Idle : PeerState()
        object Armed : PeerState()
        data class Pinged(val seq: Long) : PeerState()
        object Paused : PeerState()
    }

    // iceConnected is the debounced value that gates ticks and arming, while latestIceConnected is
    // the raw last signal that the debounce timer checks.
    private class PeerCtx {
        var state: PeerState = PeerState.Idle
        var dcReady: Boolean = false
        var iceConnected: Boolean = false
        /** The most recent ICE signal received, regardless of debounce state. */
        var latestIceConnected: Boolean = false
        var missCount: Int = 0
        var nextSeq: Long = randomPositiveSeq()
        /**
         * End of the grace period after an ICE reconnect; ticks do nothing until clock() reaches
         * it.
         */
        var armedUntilMs: Long? = null
        var pendingPongDeadline: Job? = null
        var tickJob: Job? = null
        /** Pending ICE debounce timer. Non-null while a disconnect debounce is active. */
        var iceDebounceJob: Job? = null
        /**
         * One-shot flags that stop repeated delegate callbacks until a pong, inbound traffic or a
         * data-channel close clears them.
         */
        var didEmitReconnecting: Boolean = false
        var didEmitDeath: Boolean = false
    }

    private val serialScope: CoroutineScope
    private val parentJob: Job

    init {
        // Without a Job there would be nothing to parent the supervisor to, so construction fails
        // with IllegalArgumentException.
        parentJob = parentScope.coroutineContext[Job]
            ?: throw IllegalArgumentException(
                "CallPresenceMonitor requires a parentScope with a Job in its context"
            )
        // Cancelling the parent Job cancels every timer here. The SupervisorJob keeps one failed
        // child from cancelling its siblings, and the empty handler drops uncaught exceptions.
        val childScope = CoroutineScope(
            SupervisorJob(parentJob) + serialDispatcher +
                CoroutineExceptionHandler { _, _ -> }
        )
        serialScope = childScope
    }

    // Read and written only inside serialScope coroutines.
    private val peers = mutableMapOf<String, PeerCtx>()

    fun dataChannelDidOpen(peerId: String) {
        serialScope.launch {
            val p = peers.getOrPut(peerId) { PeerCtx() }
            p.dcReady = true
            tryArm(peerId)
        }
    }

    fun dataChannelDidClose(peerId: String) {
        serialScope.launch {
            // A close for an unknown peer is ignored. nextSeq is kept, so pongs for pings sent
            // before the close can no longer match.
            val p = peers[peerId] ?: return@launch
            p.dcReady = false
            // DC close is authoritative: cancel any pending ICE debounce and reset to idle.
            cancelTimers(p)
            p.state = PeerState.Idle
            p.missCount = 0
            p.didEmitReconnecting = false
            p.didEmitDeath = false
        }
    }

    fun iceDidChange(peerId: String, connectedNow: Boolean) {
        serialScope.launch {
            val p = peers.getOrPut(peerId) { PeerCtx() }
            val wasConnected = p.iceConnected
            p.latestIceConnected = connectedNow

            if (connectedNow) {
                // Cancel any pending disconnect debounce (flap suppression) and arm immediately.
                p.iceDebounceJob?.cancel()
                p.iceDebounceJob = null
                p.iceConnected = true
                // Grace starts only on a real transition. Example: if the peer disconnects at 5000
                // and reconnects at 6000 inside the debounce window, iceConnected never went
                // false, so no grace is set and ticking continues.
                if (!wasConnected) {
                    p.armedUntilMs = clock() + resumeGraceMs
                }
                tryArm(peerId)
            } else {
                // Signal is disconnect — start debounce.
                if (p.iceDebounceJob != null) {
                    // Already debouncing — update latestIceConnected only (done above).
                    return@launch
                }
                // With no earlier connection there is no flap to smooth over, so the state becomes
                // Paused at once.
                if (iceFlapDebounceMs <= 0 || !wasConnected) {
                    // Debounce disabled, or not previously connected — pause immediately.
                    p.iceConnected = false
                    cancelTimers(p)
                    p.state = PeerState.Paused
                    return@launch
                }
                // Start debounce timer: fires after iceFlapDebounceMs unless cancelled.
                p.iceDebounceJob = serialScope.launch {
                    delay(iceFlapDebounceMs)
                    applyIcePauseIfStillDisconnected(peerId)
                }
            }
        }
    }

    // A pong is accepted only when its ack equals the outstanding seq, so late, duplicate or
    // unknown pongs change nothing. An accepted pong reports exit even if enter was never
    // reported, and didEmitDeath stays set.
    fun didReceivePong(peerId: String, ack: Long) {
        serialScope.launch {
            val p = peers[peerId] ?: return@launch
            val pinged = p.state as? PeerState.Pinged ?: return@launch
            if (pinged.seq != ack) return@launch
            p.pendingPongDeadline?.cancel()
            p.pendingPongDeadline = null
            p.missCount = 0
            p.state = PeerState.Armed
            p.didEmitReconnecting = false
            delegate.presenceMonitorDidExitReconnectingFor(peerId)
        }
    }

    fun stop(peerId: String) {
        serialScope.launch {
            // Timers already posted look the peer up again and return early. A later open or ICE
            // event creates a fresh context.
            val p = peers.remove(peerId) ?: return@launch
            cancelTimers(p)
        }
    }

    fun stopAll() {
        serialScope.launch {
            for (p in peers.values) {
                cancelTimers(p)
            }
            peers.clear()
        }
    }

    private fun tryArm(peerId: String) {
        val p = peers[peerId] ?: return
        if (!p.dcReady || !p.iceConnected) return
        when (p.state) {
            PeerState.Idle, PeerState.Paused -> {
                p.state = PeerState.Armed
                // Cancelling any previous loop keeps at most one tick loop per peer.
                p.tickJob?.cancel()
                p.tickJob = serialScope.launch {
                    if (!isActive) return@launch
                    delay(tickIntervalMs)
                    while (true) {
                        try {
                            tick(peerId)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e(TAG, "tick unexpected exception", e)
                        }
                        if (!isActive) break
                        delay(tickIntervalMs)
                    }
                }
            }
            PeerState.Armed, is PeerState.Pinged -> { /* already armed */ }
        }
    }

    /**
     * Applies the ICE pause if the debounce window expired without a reconnect.
     *
     * Called from the debounce timer coroutine posted by [iceDidChange].
     * Runs on the serial dispatcher as per the serial-dispatcher invariant.
     */
    private fun applyIcePauseIfStillDisconnected(peerId: String) {
        // The peer may have been stopped while the delay ran.
        val p = peers[peerId] ?: return
        p.iceDebounceJob = null
        if (p.latestIceConnected) {
            // Reconnect arrived inside the debounce window — suppress the flap.
            return
        }
        // Window expired without reconnect — enforce the pause.
        p.iceConnected = false
        cancelTimers(p)
        p.state = PeerState.Paused
    }

    private fun tick(peerId: String) {
        val p = peers[peerId] ?: return
        if (p.state !is PeerState.Armed) return
        if (!p.dcReady || !p.iceConnected) return

        val now = clock()
        val armedUntil = p.armedUntilMs
        // Example: after a reconnect at 10000 with the default grace, armedUntil is 13000. Ticks
        // before 13000 return here, and the tick at 13000 clears the field and goes on.
        if (armedUntil != null && now < armedUntil) return
        if (armedUntil != null && now >= armedUntil) {
            p.armedUntilMs = null
        }

        val lastIn = sender.lastInboundAtMs(peerId)
        // Example: with lastIn 5000 and the 4000 threshold, now 9000 is quiet and now 8999 is not.
        // A null lastIn means nothing was ever received, so it counts as quiet.
        val quiet = lastIn == null || (now - lastIn) >= quietThresholdMs
        if (!quiet) {
            // Inbound detected: leave the reconnecting tier if active. The exit
            // notification is suppressed once death has fired.
            val wasInReconnectingTier = p.didEmitReconnecting || p.missCount > 0
            if (wasInReconnectingTier) {
                p.didEmitReconnecting = false
                p.missCount = 0
                if (!p.didEmitDeath) {
                    delegate.presenceMonitorDidExitReconnectingFor(peerId)
                }
            }
            return
        }

        val seq = p.nextSeq
        p.nextSeq += 1
        // didReceivePong posts to the same serial dispatcher. A pong that arrives during sendPing
        // is therefore handled after this tick returns, when the state already holds Pinged(seq).
        p.state = PeerState.Pinged(seq)

        p.pendingPongDeadline = serialScope.launch {
            delay(pongDeadlineMs)
            handlePongTimeout(peerId, seq)
        }
        sender.sendPing(peerId, seq)
    }

    private fun handlePongTimeout(peerId: String, seq: Long) {
        val p = peers[peerId] ?: return
        // A pong already accepted or a newer ping changes the state, which turns this timeout into
        // a no-op.
        val pinged = p.state as? PeerState.Pinged ?: return
        if (pinged.seq != seq) return
        // A timeout while ICE or the data channel is down counts no miss and leaves the state
        // Pinged.
        if (!p.iceConnected || !p.dcReady) return
        p.pendingPongDeadline = null
        p.missCount += 1
        val miss = p.missCount
        p.state = PeerState.Armed

        // Death is checked first, so it wins when both thresholds are met. With the defaults, miss
        // 3 reports reconnecting, miss 4 reports nothing and miss 5 reports death.
        if (miss >= deadMissCount && !p.didEmitDeath) {
            p.didEmitDeath = true
            delegate.presenceMonitorDidDetectDeathFor(peerId)
        } else if (miss >= reconnectingMissCount && !p.didEmitReconnecting) {
            p.didEmitReconnecting = true
            delegate.presenceMonitorDidEnterReconnectingFor(peerId)
        }
    }

    // The state is left unchanged, so each caller sets the next state itself.
    private fun cancelTimers(p: PeerCtx) {
        p.pendingPongDeadline?.cancel()
        p.pendingPongDeadline = null
        p.tickJob?.cancel()
        p.tickJob = null
        p.iceDebounceJob?.cancel()
        p.iceDebounceJob = null
    }
}
