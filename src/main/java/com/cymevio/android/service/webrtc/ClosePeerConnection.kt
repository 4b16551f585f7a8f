/*
 * Shuts down a peer connection on the IO dispatcher by closing and then disposing it, logging
 * either failure instead of throwing, and returns true.
 */
package com.cymevio.android.service.webrtc

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.webrtc.PeerConnection

internal suspend fun closePeerConnection(pcToClose: PeerConnection): Boolean {
    withContext(Dispatchers.IO) {
        runCatching { pcToClose.close() }
            .onFailure { Log.w("WebRTCClientImpl", "peerConnection.close() failed", it) }
        // Dispose still runs after a failed close because each call is wrapped in its own
        // runCatching.
        runCatching { pcToClose.dispose() }
            .onFailure { Log.w("WebRTCClientImpl", "peerConnection.dispose() failed", it) }
    }
    return true
}
