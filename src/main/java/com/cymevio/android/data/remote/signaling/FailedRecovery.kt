package com.cymevio.android.data.remote.signaling

import android.util.Log

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * After a FAILED state is observed, waits 60 s and then, if the state is still FAILED and
 * the network is available, resets the attempt counters and drives a fresh reconnect cycle.
 */
internal suspend fun PeerJSClientImpl.recoverFromFailedState() {
    Log.w("PeerJSClient", "FAILED state observed — scheduling recovery in 60000ms")
    delay(60000L)
    // State is rechecked under the mutex because network observation or disconnection handling may
    // have changed it during the 60 s delay.
    connectionMutex.withLock {
        if (_connectionState.value != ConnectionState.FAILED) {
            // State has moved on; let the normal flow take over.
            Log.i("PeerJSClient", "FAILED recovery skipped — state moved to ${_connectionState.value}")
            return
        }
        if (!isNetworkAvailable()) {
            // Recovery is left to the next network observation event.
            Log.i("PeerJSClient", "FAILED recovery skipped — network unavailable, waiting for observation event")
            return
        }
        Log.i("PeerJSClient", "FAILED recovery — resetting attempts and retrying")
        // Both counters and the reconnecting flag are reset before attemptReconnection, which runs
        // while the mutex is still held.
        reconnectAttempts = 0
        autoRecoveryCycles = 0
        isReconnecting = false
        attemptReconnection()
    }
}
