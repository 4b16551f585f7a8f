package com.cymevio.android.service.messaging

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.ranges.coerceAtMost

/** Delayed reconnect with exponential backoff, run inside the launching [schedulingScope]. */
internal suspend fun MessagingConnectionManager.runScheduledReconnect(
    schedulingScope: CoroutineScope,
    attempt: Int,
    contactId: String
) {
    // Delay doubles per attempt and is capped: attempt 0 waits 1,000 ms, 3 waits 8,000 ms, 4 and
    // above wait 15,000 ms.
    val delayMs = (1_000L shl attempt).coerceAtMost(15_000L)
    Log.d(
        "MessagingConnectionManager",
        "Scheduling messaging reconnect for ${contactId.take(8)}... in ${delayMs}ms " +
            "(attempt ${attempt + 1})"
    )
    delay(delayMs)
    if (!schedulingScope.isActive) return

    // Validate presence before tearing anything down; an offline contact
    // drops its attempt counter and is not reconnected.
    val contact = contactRepository.getContact(contactId)
    if (contact == null || !contact.connected) {
        Log.d("MessagingConnectionManager", "Contact ${contactId.take(8)}... offline — skipping reconnect")
        reconnectAttempts.remove(contactId)
        return
    }

    // The counter only grows while the contact stays online, so each further failure waits longer.
    reconnectAttempts[contactId] = attempt + 1
    // Drop the failed client's entry and tear it down before reconnecting.
    val stale = connections.remove(contactId)
    cleanupFailedConnection(contactId)
    if (stale != null) {
        try {
            stale.close()
        } catch (e: Exception) {
        }
    }
    try {
        ensureConnection(contactId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MessagingConnectionManager", "Messaging reconnect failed for ${contactId.take(8)}...", e)
    }
}
