package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collect signaling ConnectionState and manage ICE forwarding jobs.
 *
 * When signaling disconnects, fails or is reconnecting, all ICE forwarding jobs are cancelled.
 *
 * When signaling recovers (CONNECTED), any WebRTC connections currently in FAILED
 * or DISCONNECTED state get their reconnect attempts reset and a reconnect scheduled.
 */
internal class SignalingStateCollector(private val manager: MessagingConnectionManager) : FlowCollector<ConnectionState> {
    /**
     * Only DISCONNECTED, FAILED, RECONNECTING and CONNECTED cause action here. Each CONNECTED
     * emission reschedules whatever connections are still down at that moment.
     */
    override suspend fun emit(state: ConnectionState) {
        // Cancel ICE forwarding when signaling drops.
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.FAILED || state == ConnectionState.RECONNECTING) {
            val activeCount = manager.iceCandidateJobs.size
            if (activeCount > 0) {
                android.util.Log.d("MessagingConnectionManager", "Signaling $state — cancelling $activeCount ICE forwarding jobs")
                // Cancel every job before clearing the map. Clearing first would drop the handles
                // and leave those jobs running.
                manager.iceCandidateJobs.values.forEach { it.cancel() }
                manager.iceCandidateJobs.clear()
            }
        }

        // Signaling recovered — kick reconnection for any WebRTC connections
        // that are in FAILED or DISCONNECTED state.
        if (state == ConnectionState.CONNECTED) {
            // Collected into a separate list first, so scheduleMessagingReconnect runs after the
            // pass over connections has finished.
            val failedContactIds = manager.connections.entries
                .filter { (_, client) ->
                    val rtcState = client.connectionState.value
                    // Reads each client's state at this instant. Connections in any other state
                    // are left untouched.
                    rtcState == com.cymevio.android.service.webrtc.RTCConnectionState.FAILED ||
                    rtcState == com.cymevio.android.service.webrtc.RTCConnectionState.DISCONNECTED
                }
                .map { it.key }

            if (failedContactIds.isNotEmpty()) {
                android.util.Log.d("MessagingConnectionManager", "Signaling restored — scheduling reconnect for ${failedContactIds.size} failed connections")
                failedContactIds.forEach { contactId ->
                    manager.reconnectAttempts[contactId] = 0
                    manager.scheduleMessagingReconnect(contactId)
                }
            }
        }
    }
}
