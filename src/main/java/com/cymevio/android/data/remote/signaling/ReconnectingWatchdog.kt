package com.cymevio.android.data.remote.signaling

import android.util.Log
import com.cymevio.android.domain.model.ConnectionState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

private const val WATCHDOG_INTERVAL_MS = 15_000L

/**
 * Watchdog that breaks `RECONNECTING` deadlocks. Does nothing unless [shouldWatch]
 * is true. Otherwise, every [WATCHDOG_INTERVAL_MS] and under the connection mutex,
 * it checks whether `_connectionState` is RECONNECTING while no retry job is active
 * and the network is available; in that case it resets the retry state (keeping the
 * attempt count after an ID-taken disconnect) and forces a new reconnection attempt.
 * The loop ends when the coroutine is cancelled.
 */
internal suspend fun runReconnectingWatchdog(
    client: PeerJSClientImpl,
    shouldWatch: Boolean
) {
    if (!shouldWatch) return
    Log.d("PeerJSClient", "RECONNECTING watchdog: arming")
    while (currentCoroutineContext().isActive) {
        // The first check waits a full interval, so a fresh RECONNECTING state always gets at
        // least 15 s before the watchdog steps in.
        delay(WATCHDOG_INTERVAL_MS)
        // State, job and flags are read and changed under the connection mutex, so they cannot
        // shift between the check and the forced retry.
        client.connectionMutex.withLock {
            if (client._connectionState.value != ConnectionState.RECONNECTING) return@withLock

            // A missing job counts as not alive.
            val jobAlive = client.activeReconnectionJob?.isActive == true
            if (!jobAlive && client.isNetworkAvailable()) {
                Log.w(
                    "PeerJSClient",
                    "RECONNECTING watchdog: state stuck with no active retry job — force-resuming"
                )
                // After an ID-taken disconnect the attempt count is kept rather than reset to
                // zero.
                if (!client.lastDisconnectWasIdTaken) {
                    client.reconnectAttempts = 0
                }
                // Cleared just before the call, so the forced attempt starts from a reset flag.
                client.isReconnecting = false
                client.attemptReconnection()
            }
        }
    }
}
