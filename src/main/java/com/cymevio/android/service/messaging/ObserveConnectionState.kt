package com.cymevio.android.service.messaging

import com.cymevio.android.service.webrtc.RTCConnectionState

/**
 * Per-contact connection-state observation.
 */
internal suspend fun MessagingConnectionManager.observeConnectionState(
    client: DataChannelClient,
    contactId: String
) {
    client.connectionState.collect { state ->
        when (state) {
            RTCConnectionState.CONNECTED -> {
                // Resetting the counter makes the next failure's backoff start again at 1 second.
                reconnectAttempts.remove(contactId)
                reconnectJobs.remove(contactId)?.cancel()
                // Usually the watchdog was already cancelled by
                // awaitOpenAndCancelWatchdog once the channel opened;
                // cancel it here as well.
                watchdogJobs.remove(contactId)?.cancel()
            }
            // Both FAILED and DISCONNECTED schedule a reconnect, so either state starts the
            // backoff.
            RTCConnectionState.FAILED,
            RTCConnectionState.DISCONNECTED -> {
                // A parked outgoing offer belongs to the session that just
                // died, so drop it before reconnecting.
                pendingOutgoingOffers.remove(contactId)
                scheduleMessagingReconnect(contactId)
            }
            else -> Unit
        }
    }
}
