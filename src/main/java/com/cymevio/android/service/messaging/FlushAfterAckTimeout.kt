package com.cymevio.android.service.messaging

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Perform a flush attempt after a backoff delay.
 *
 * Called after an ack-timeout. Waits for the backoff duration based on [nextAttempt]
 * and then calls [requestFlush].
 *
 * CancellationException is always re-thrown; other exceptions are logged and suppressed.
 *
 * @param nextAttempt Attempt number used to compute the backoff delay.
 */
internal suspend fun StoreForwardService.flushAfterAckTimeout(nextAttempt: Int) {
    val delayMs = calculateBackoffMs(nextAttempt)
    // The delay is outside the try, so cancellation during the wait ends the call before any
    // flush.
    delay(delayMs)
    try {
        requestFlush()
    } catch (e: kotlinx.coroutines.CancellationException) {
        // CancellationException is an Exception, so it must be re-thrown here before the general
        // catch swallows it.
        throw e
    } catch (e: Exception) {
        Log.e("StoreForwardService", "Post-ack-timeout flush failed", e)
    }
}
