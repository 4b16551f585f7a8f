package com.cymevio.android.service.messaging

import java.util.concurrent.CancellationException

/**
 * Close all provided DataChannelClients, ignoring individual errors.
 * Clients are closed one after another.
 */
 internal suspend fun closeClients(clientsToClose: List<DataChannelClient>) {
        // A failing client doesn't stop the rest from being closed.
        clientsToClose.forEach { client ->
            try {
                client.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignore close errors
            }
        }
    }
