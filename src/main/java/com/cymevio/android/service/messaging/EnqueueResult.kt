/*
 * Result of enqueuing: queued with a position, sending, or queue full.
 */
package com.cymevio.android.service.messaging

sealed class EnqueueResult {
    data class Queued(val position: Int) : EnqueueResult()
    data object Sending : EnqueueResult()
    data object QueueFull : EnqueueResult()
}
