package com.cymevio.android.service.messaging

/**
 * Collects [DataChannelClient.dataChannelReady] and hands each ready event
 * to a [RelayKeyFlushCollector] for this contact.
 */
class RelayKeyFlushListener(
    private val client: DataChannelClient,
    private val manager: MessagingConnectionManager,
    private val contactId: String,
    private val remotePeerId: String,
) {
    /**
     * Suspends until the flow completes or the calling coroutine is cancelled. One collector
     * handles every ready event.
     */
    suspend fun collectReady() {
        client.dataChannelReady
            .collect(
                RelayKeyFlushCollector(
                    manager = manager,
                    contactId = contactId,
                    remotePeerId = remotePeerId,
                ),
            )
    }
}
