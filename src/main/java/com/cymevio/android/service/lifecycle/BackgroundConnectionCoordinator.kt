package com.cymevio.android.service.lifecycle

import android.util.Log
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.call.CallManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Suspends the signaling connection when the app stays in the background.
 *
 *  - Entering the background marks [PeerJSClient] as backgrounded right away
 *    and, after [BackgroundPolicy.SUSPEND_GRACE_PERIOD_MS], invokes the
 *    suspend action supplied to [start].
 *  - Entering the foreground cancels a pending suspend and marks
 *    [PeerJSClient] as foregrounded again.
 *
 * While a call is active the suspend is deferred; it is re-evaluated once the
 * call ends while the app is still in the background.
 */
@Singleton
class BackgroundConnectionCoordinator @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val callManager: CallManager,
    private val scope: CoroutineScope
) {

    companion object {
        private const val TAG = "BgConnCoordinator"
    }

    /** Pending suspend, kept so entering the foreground can cancel it. */
    private val pendingSuspend = AtomicReference<Job?>(null)

    /** Suspend action — supplied by [start]. */
    @Volatile private var suspendAction: (suspend () -> Unit)? = null

    /** Guards [start] so it runs only once. */
    private val started = AtomicBoolean(false)

    /** Whether the app is currently in the background. */
    @Volatile internal var isBackgrounded: Boolean = false
        private set

    /**
     * Begin watching the call state.
     *
     * @param onSuspend suspend action invoked after the grace period if the
     *   app stays backgrounded. Exceptions other than cancellation are logged
     *   and not propagated.
     */
    fun start(onSuspend: suspend () -> Unit) {
        // A later call keeps the first action and does not launch a second collector.
        if (!started.compareAndSet(false, true)) {
            return
        }
        suspendAction = onSuspend

        // Re-evaluate the suspend when a call ends while backgrounded.
        scope.launch {
            callManager.callState
                .map { it.isActive }
                .distinctUntilChanged()
                .collect { active ->
                    if (!active && isBackgrounded) {
                        Log.i(TAG, "Call ended while backgrounded — re-evaluating suspend")
                        scheduleSuspend()
                    }
                }
        }
    }

    fun onEnteredBackground() {
        isBackgrounded = true
        // Mark the PeerJS client as backgrounded immediately; the actual
        // suspend waits for the grace period below.
        peerJSClient.setInBackground(true)
        scheduleSuspend()
    }

    fun onEnteredForeground() {
        isBackgrounded = false
        // Cancel any pending suspend — the user is back.
        pendingSuspend.getAndSet(null)?.cancel()
        peerJSClient.setInBackground(false)
    }

    /** Schedule the suspend grace period. Active-call-gated. */
    private fun scheduleSuspend() {
        // No job is scheduled here; the call-state collector in start schedules one once the call
        // ends while still backgrounded.
        if (callManager.callState.value.isActive) {
            Log.i(TAG, "Suspend deferred — active call in progress")
            return
        }
        val job = scope.launch {
            delay(BackgroundPolicy.SUSPEND_GRACE_PERIOD_MS)
            // Re-check foreground + call state before committing.
            if (!isBackgrounded) {
                Log.d(TAG, "Suspend aborted — returned to foreground during grace")
                return@launch
            }
            if (callManager.callState.value.isActive) {
                Log.i(TAG, "Suspend aborted at fire time — call became active")
                return@launch
            }
            performSuspend()
        }
        // Swapping in the new job and cancelling the old one keeps at most one pending suspend, so
        // entering the background again restarts the grace period instead of stacking suspends.
        val previous = pendingSuspend.getAndSet(job)
        previous?.cancel()
    }

    private suspend fun performSuspend() {
        Log.i(TAG, "Suspending signaling connection (background battery)")
        try {
            // If start was never called there is no action, and nothing is suspended.
            suspendAction?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Suspend action failed: ${e.message}", e)
        }
    }
}
