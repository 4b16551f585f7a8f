/*
 * Tracks one call's lifecycle as an immutable state value published through a StateFlow, and moves
 * it forward only through processEvent, which asks a per-state handler for the next state or
 * rejects the event. Each accepted transition runs under the object's lock: it cancels the pending
 * timer, publishes the new state and arms a fresh timer for Connecting, Ringing or Reconnecting.
 * When a timer expires it feeds Timeout back through the same path, tagged with its own Job so
 * that a stale timer is dropped. The transition callback runs after the lock is released. The wipe
 * hooks reset the state to Idle and cancel the coroutine scope, then build a new scope once the
 * wipe completes.
 */
package com.cymevio.android.service.call

import android.os.SystemClock
import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CallStateMachine @Inject constructor() : WipeLifecycleListener {

    companion object {
        private const val TAG = "CallStateMachine"

        /**
         * Ringing waits 45 s for acceptance, then the timer's Timeout ends the call with TIMEOUT;
         * Connecting waits 30 s.
         */
        const val RINGING_TIMEOUT_MS = 45_000L
        const val CONNECTING_TIMEOUT_MS = 30_000L
        const val RECONNECTING_TIMEOUT_MS = 30_000L
        /**
         * Caps all reconnect attempts together, measured on the monotonic elapsedRealtime clock
         * from the first entry into Reconnecting, so changes to the device clock do not stretch or
         * shrink it.
         */
        const val RECONNECTING_WALL_CLOCK_MAX_MS = 60_000L
        /**
         * Attempts are numbered from 1, so an IceRestart while on attempt 3 disconnects instead of
         * starting attempt 4.
         */
        const val MAX_RECONNECT_ATTEMPTS = 3
    }

    sealed class CallState {
        object Idle : CallState() {
            override fun toString() = "Idle"
        }
        
        data class Connecting(
            val contactId: String,
            val isOutgoing: Boolean,
            val startTime: Long = System.currentTimeMillis()
        ) : CallState()
        
        data class Ringing(
            val contactId: String,
            val isOutgoing: Boolean,
            val startTime: Long = System.currentTimeMillis()
        ) : CallState()
        
        data class Connected(
            val contactId: String,
            val startTime: Long = System.currentTimeMillis()
        ) : CallState()
        
        /**
         * wallClockStart is carried across attempts so the 60 s budget covers every attempt;
         * connectedStartTime lets the return to Connected keep the call's original start time.
         */
        data class Reconnecting(
            val contactId: String,
            val attempt: Int,
            val wallClockStart: Long = SystemClock.elapsedRealtime(),
            val connectedStartTime: Long = System.currentTimeMillis()
        ) : CallState()
        
        data class Disconnected(
            val reason: DisconnectReason
        ) : CallState()
    }

    sealed class CallEvent {
        data class InitiateCall(val contactId: String) : CallEvent()
        data class ReceiveCall(val contactId: String) : CallEvent()
        object RemoteRinging : CallEvent()
        object CallAccepted : CallEvent()
        object CallRejected : CallEvent()
        object LocalHangup : CallEvent()
        object RemoteHangup : CallEvent()
        object Timeout : CallEvent()
        object ConnectionFailed : CallEvent()
        object IceRestart : CallEvent()
        object IceRestartSuccess : CallEvent()
        data class Error(val message: String) : CallEvent()
    }

    enum class DisconnectReason {
        LOCAL_HANGUP,
        REMOTE_HANGUP,
        TIMEOUT,
        ERROR,
        REJECTED,
        BUSY
    }

    /**
     * Outside readers observe state; the query helpers below read the current value without taking
     * the lock.
     */
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * At most one pending timer exists; processEvent compares a firing timer against this
     * reference by identity.
     */
    private var timeoutJob: Job? = null
    
    /**
     * Volatile because onWipeCompleted replaces the scope while startTimeout reads it on a
     * transition.
     */
    @Volatile
    private var scope = createScope()

    /**
     * Runs on the thread that submitted the event, after the lock is released, so by the time it
     * runs the state may already have moved further.
     */
    var onStateTransition: ((oldState: CallState, newState: CallState, event: CallEvent) -> Unit)? = null

    /**
     * External events pass no timer, so they are never dropped as stale; returns false when the
     * current state does not accept the event.
     */
    fun processEvent(event: CallEvent): Boolean = processEvent(event, null)

    private fun processEvent(event: CallEvent, timer: Job?): Boolean {
        // Reading, computing and writing under one lock keeps two concurrent events from both
        // deriving a new state from the same old one.
        val transitionInfo = synchronized(this) {
            // A timer cancelled or replaced after its delay ended no longer speaks for this state.
            if (timer != null && timeoutJob !== timer) return false
            val currentState = _state.value
            
            val newState = calculateNextState(currentState, event)
            
            if (newState == null) {
                Log.w(TAG, "Invalid transition: $currentState + $event")
                return false
            }
            
            // Cancelling first keeps the old state's timer from firing into the new state. For
            // example, Ringing to Connected cancels the 45 s timer and arms nothing.
            cancelTimeout()
            _state.value = newState
            startTimeoutIfNeeded(newState)
            
            Triple(currentState, newState, event)
        }
        
        // Arguments come from the locked snapshot, not from the live state.
        onStateTransition?.invoke(transitionInfo.first, transitionInfo.second, transitionInfo.third)
        return true
    }

    /**
     * The when is exhaustive over the sealed class, so adding a state forces a new branch here.
     */
    private fun calculateNextState(currentState: CallState, event: CallEvent): CallState? {
        return when (currentState) {
            is CallState.Idle -> handleIdleState(event)
            is CallState.Connecting -> handleConnectingState(currentState, event)
            is CallState.Ringing -> handleRingingState(currentState, event)
            is CallState.Connected -> handleConnectedState(currentState, event)
            is CallState.Reconnecting -> handleReconnectingState(currentState, event)
            is CallState.Disconnected -> handleDisconnectedState(event)
        }
    }

    /**
     * InitiateCall begins an outgoing call in Connecting; ReceiveCall skips Connecting and goes
     * straight to incoming Ringing.
     */
    private fun handleIdleState(event: CallEvent): CallState? {
        return when (event) {
            is CallEvent.InitiateCall -> CallState.Connecting(
                contactId = event.contactId,
                isOutgoing = true
            )
            is CallEvent.ReceiveCall -> CallState.Ringing(
                contactId = event.contactId,
                isOutgoing = false
            )
            else -> null
        }
    }

    /**
     * RemoteRinging keeps the call's direction, and CallAccepted may skip Ringing entirely;
     * IceRestart and IceRestartSuccess are rejected here.
     */
    private fun handleConnectingState(state: CallState.Connecting, event: CallEvent): CallState? {
        return when (event) {
            is CallEvent.RemoteRinging -> CallState.Ringing(
                contactId = state.contactId,
                isOutgoing = state.isOutgoing
            )
            is CallEvent.CallAccepted -> CallState.Connected(
                contactId = state.contactId
            )
            is CallEvent.LocalHangup -> CallState.Disconnected(
                reason = DisconnectReason.LOCAL_HANGUP
            )
            is CallEvent.RemoteHangup -> CallState.Disconnected(
                reason = DisconnectReason.REMOTE_HANGUP
            )
            is CallEvent.CallRejected -> CallState.Disconnected(
                reason = DisconnectReason.REJECTED
            )
            is CallEvent.ConnectionFailed -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            is CallEvent.Timeout -> CallState.Disconnected(
                reason = DisconnectReason.TIMEOUT
            )
            is CallEvent.Error -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            else -> null
        }
    }

    /**
     * RemoteRinging is rejected here, so a repeated ringing signal does not restart the 45 s
     * timer.
     */
    private fun handleRingingState(state: CallState.Ringing, event: CallEvent): CallState? {
        return when (event) {
            is CallEvent.CallAccepted -> CallState.Connected(
                contactId = state.contactId
            )
            is CallEvent.LocalHangup -> CallState.Disconnected(
                reason = DisconnectReason.LOCAL_HANGUP
            )
            is CallEvent.RemoteHangup -> CallState.Disconnected(
                reason = DisconnectReason.REMOTE_HANGUP
            )
            is CallEvent.CallRejected -> CallState.Disconnected(
                reason = DisconnectReason.REJECTED
            )
            is CallEvent.Timeout -> CallState.Disconnected(
                reason = DisconnectReason.TIMEOUT
            )
            is CallEvent.ConnectionFailed -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            is CallEvent.Error -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            else -> null
        }
    }

    /**
     * Connected has no Timeout branch, matching the fact that no timer is armed for this state.
     */
    private fun handleConnectedState(state: CallState.Connected, event: CallEvent): CallState? {
        return when {
            event is CallEvent.LocalHangup -> CallState.Disconnected(
                reason = DisconnectReason.LOCAL_HANGUP
            )
            event is CallEvent.RemoteHangup -> CallState.Disconnected(
                reason = DisconnectReason.REMOTE_HANGUP
            )
            // Both failure signals start reconnecting at attempt 1 with a fresh wall-clock start,
            // while keeping the connected start time.
            event is CallEvent.ConnectionFailed ||
                event is CallEvent.IceRestart -> CallState.Reconnecting(
                contactId = state.contactId,
                attempt = 1,
                connectedStartTime = state.startTime
            )
            event is CallEvent.Error -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            else -> null
        }
    }

    private fun handleReconnectingState(state: CallState.Reconnecting, event: CallEvent): CallState? {
        return when {
            // Both events restore Connected with the original start time, so the call duration
            // survives a reconnect.
            event is CallEvent.IceRestartSuccess ||
                event is CallEvent.CallAccepted -> CallState.Connected(
                contactId = state.contactId,
                startTime = state.connectedStartTime
            )
            // Example: Connected, then IceRestart gives attempt 1; two more IceRestart events give
            // attempts 2 and 3; the next one gives Disconnected(ERROR).
            event is CallEvent.IceRestart -> {
                if (state.attempt < MAX_RECONNECT_ATTEMPTS) {
                    CallState.Reconnecting(
                        contactId = state.contactId,
                        attempt = state.attempt + 1,
                        wallClockStart = state.wallClockStart,
                        connectedStartTime = state.connectedStartTime
                    )
                } else {
                    CallState.Disconnected(
                        reason = DisconnectReason.ERROR
                    )
                }
            }
            event is CallEvent.LocalHangup -> CallState.Disconnected(
                reason = DisconnectReason.LOCAL_HANGUP
            )
            event is CallEvent.RemoteHangup -> CallState.Disconnected(
                reason = DisconnectReason.REMOTE_HANGUP
            )
            // A reconnect timeout is reported as ERROR, not TIMEOUT.
            event is CallEvent.Timeout -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            event is CallEvent.ConnectionFailed -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            event is CallEvent.Error -> CallState.Disconnected(
                reason = DisconnectReason.ERROR
            )
            else -> null
        }
    }

    /**
     * Accepts the same events as Idle, so a new call can start without a reset.
     */
    private fun handleDisconnectedState(event: CallEvent): CallState? {
        return when (event) {
            is CallEvent.InitiateCall -> CallState.Connecting(
                contactId = event.contactId,
                isOutgoing = true
            )
            is CallEvent.ReceiveCall -> CallState.Ringing(
                contactId = event.contactId,
                isOutgoing = false
            )
            else -> null
        }
    }

    /**
     * Bypasses processEvent, so no lock is taken and onStateTransition is not invoked.
     */
    fun reset() {
        cancelTimeout()
        _state.value = CallState.Idle
    }

    /**
     * Returns null for Idle and Disconnected, the two states that carry no contact.
     */
    fun getCurrentContactId(): String? {
        return when (val current = _state.value) {
            is CallState.Connecting -> current.contactId
            is CallState.Ringing -> current.contactId
            is CallState.Connected -> current.contactId
            is CallState.Reconnecting -> current.contactId
            else -> null
        }
    }

    /**
     * Reconnecting counts as active even though isConnected returns false for it.
     */
    fun isCallActive(): Boolean {
        val current = _state.value
        return current !is CallState.Idle && current !is CallState.Disconnected
    }

    fun isConnected(): Boolean {
        return _state.value is CallState.Connected
    }

    /**
     * Idle, Connected and Disconnected arm no timer.
     */
    private fun startTimeoutIfNeeded(state: CallState) {
        when (state) {
            is CallState.Connecting -> startTimeout(CONNECTING_TIMEOUT_MS)
            is CallState.Ringing -> startTimeout(RINGING_TIMEOUT_MS)
            is CallState.Reconnecting -> {
                // Each attempt gets its own timeout, but all attempts together stay within the wall-clock budget
                val wallClockElapsed = SystemClock.elapsedRealtime() - state.wallClockStart
                // Example: entered 45 s ago, 15 s remain and min(30 000, 15 000) gives 15 s;
                // entered 70 s ago, the remainder is −10 s and is coerced to 0.
                val remainingWallClock = RECONNECTING_WALL_CLOCK_MAX_MS - wallClockElapsed
                val timeoutMs = minOf(RECONNECTING_TIMEOUT_MS, remainingWallClock).coerceAtLeast(0L)
                if (timeoutMs <= 0L) {
                    // Budget already spent. Expire on the next dispatch, so Timeout arrives after
                    // this transition's callback.
                    startTimeout(0L)
                } else {
                    startTimeout(timeoutMs)
                }
            }
            else -> {}
        }
    }

    private fun startTimeout(timeoutMs: Long) {
        cancelTimeout()
        // The coroutine passes its own Job as the timer, so if a transition has replaced this
        // timer after its delay ended, the resulting Timeout is discarded.
        timeoutJob = scope.launch {
            delay(timeoutMs)
            // Inside launch, coroutineContext[Job] is the same Job object that was stored in
            // timeoutJob.
            processEvent(CallEvent.Timeout, coroutineContext[Job])
        }
    }

    /**
     * Callers hold the lock, apart from reset.
     */
    private fun cancelTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
    }

    private fun createScope(): CoroutineScope {
        // SupervisorJob stops one failing timer from cancelling the scope, and Dispatchers.Main
        // delivers every Timeout on the main thread.
        return CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }

    /**
     * The state is set to Idle under the lock without firing the callback; the old scope is
     * cancelled after the lock is released, which also cancels any timer launched in it.
     */
    override suspend fun onWipeStarting() {
        val oldScope = synchronized(this) {
            cancelTimeout()
            val s = scope
            _state.value = CallState.Idle
            s
        }
        oldScope.cancel()
    }

    /**
     * A fresh scope is needed because the one cancelled in onWipeStarting cannot launch further
     * timers.
     */
    override fun onWipeCompleted() {
        synchronized(this) {
            scope = createScope()
        }
    }
}
