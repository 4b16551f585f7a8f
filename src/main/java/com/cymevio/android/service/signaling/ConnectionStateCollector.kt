/*
 * Collects connection-state updates and, on DISCONNECTED or FAILED, has the presence manager clear
 * every online peer. Other states are ignored, and errors other than cancellation are only logged.
 */
package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.model.ConnectionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听信令连接状态，在断开时清空所有在线状态。
 */
internal class ConnectionStateCollector(
    private val manager: PeerPresenceManager
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        try {
            if (value == ConnectionState.DISCONNECTED || value == ConnectionState.FAILED) {
                manager.clearAllOnlinePeers()
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the collecting coroutine.
            throw e
        } catch (e: Exception) {
            Log.e("PeerPresenceManager", "Error handling connection state change: ${e.message}", e)
        }
    }
}
