package com.cymevio.android.service.messaging

import kotlinx.coroutines.flow.first

/**
 * Cancels the contact's channel-open watchdog as soon as the
 * `dataChannelReady` flow emits.
 */
internal suspend fun MessagingConnectionManager.awaitOpenAndCancelWatchdog(
    client: DataChannelClient,
    contactId: String
) {
    // Suspends until the first emission; later emissions are not observed.
    client.dataChannelReady.first()
    watchdogJobs.remove(contactId)?.cancel()
}
