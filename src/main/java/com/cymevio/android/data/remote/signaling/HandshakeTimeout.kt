package com.cymevio.android.data.remote.signaling

import android.util.Log

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.delay

/**
 * Waits 10 s after the socket opens. If this socket generation is still current and the
 * connection has not reached CONNECTED by then, the socket is torn down as a handshake
 * timeout.
 */
internal suspend fun PeerJSClientImpl.awaitHandshakeTimeout(generation: Long) {
    delay(10000L)
    // A newer socket has bumped the generation, so this timer belongs to a replaced socket and
    // must not tear down the current one.
    if (generation != webSocketGeneration.get()) return
    if (_connectionState.value != ConnectionState.CONNECTED) {
        Log.w("PeerJSClient", "PeerJS handshake timeout (10000ms) — tearing down socket")
        handleDisconnection(4001, "PeerJS handshake timeout")
    }
}
