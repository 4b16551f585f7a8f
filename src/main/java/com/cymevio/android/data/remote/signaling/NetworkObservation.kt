package com.cymevio.android.data.remote.signaling

import android.os.SystemClock
import android.util.Log

import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.signaling.PeerJSClientMessage
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.util.NetworkStatusProvider

import kotlinx.coroutines.sync.withLock

/**
 * Reacts to network changes for the PeerJS signaling WebSocket.
 *
 * Behavior:
 * - On disconnect: cancels any in-flight reconnect loop, invalidates and cancels the current
 *   socket, and moves CONNECTED to RECONNECTING.
 * - On an available transport: cancels any in-flight reconnect loop, sends a best-effort LEAVE
 *   on the old socket, bumps the generation so callbacks from the old socket are ignored,
 *   cancels it, and starts a fresh reconnect.
 * - `reconnectAttempts` is cleared unless the last disconnect was an id-taken signal
 *   (`lastDisconnectWasIdTaken`).
 */
internal suspend fun PeerJSClientImpl.handleNetworkInfo(info: NetworkStatusProvider.NetworkInfo) {
    // Recorded before branching, so a Disconnected event also counts as the latest network event.
    lastNetworkEventAtMs.set(SystemClock.elapsedRealtime())
    // Only the exact string "Disconnected" means no network; any other transport value is treated
    // as available.
    val hasNetwork = info.transportType != "Disconnected"
    if (!hasNetwork) {
        Log.i("PeerJSClient", "Network observation: transport=Disconnected — waiting for connectivity")
        // Close any stale socket and reflect the lost connection in the state flow.
        connectionMutex.withLock {
            activeReconnectionJob?.cancel()
            activeReconnectionJob = null
            isReconnecting = false
            // Bumped before cancel so callbacks still delivered by the cancelled socket see a
            // stale generation and are ignored.
            webSocketGeneration.incrementAndGet()
            webSocket?.cancel()
            webSocket = null
            // Only CONNECTED is moved here; other states such as FAILED stay as they are, and no
            // reconnect starts until a transport returns.
            if (_connectionState.value == ConnectionState.CONNECTED) {
                _connectionState.value = ConnectionState.RECONNECTING
            }
        }
        return
    }
    Log.i(
        "PeerJSClient",
        "Network observation: transport=${info.transportType} ip=${info.ipAddress ?: "?"} — checking signaling",
    )
    connectionMutex.withLock {
        // Cancel any in-flight reconnect loop. We'll start a fresh one below once the
        // socket is torn down.
        activeReconnectionJob?.cancel()
        activeReconnectionJob = null
        // Best-effort LEAVE before closing so peers can drop the old ID.
        webSocket?.let { ws ->
            try {
                // Any failure building or sending LEAVE is swallowed so the teardown below always
                // runs.
                val msg = PeerJSClientMessage(type = PeerJSMessageType.LEAVE.value)
                val raw = signalingJson.encodeToString(PeerJSClientMessage.serializer(), msg)
                ws.send(raw)
                Log.d("PeerJSClient", "Transport change: sent LEAVE on old socket")
            } catch (_: Exception) { }
        }
        webSocketGeneration.incrementAndGet()
        webSocket?.cancel()
        webSocket = null
        // After an id-taken disconnect the attempt count carries over instead of restarting from
        // zero.
        if (!lastDisconnectWasIdTaken) {
            reconnectAttempts = 0
        }
        isReconnecting = false
        // Both branches call attemptReconnection; CONNECTED is first moved to RECONNECTING.
        if (_connectionState.value == ConnectionState.CONNECTED) {
            _connectionState.value = ConnectionState.RECONNECTING
            attemptReconnection()
        } else {
            attemptReconnection()
        }
    }
}
