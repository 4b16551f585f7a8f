package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadLocalRandom

/**
 * One cold-start recovery job: acquire the init throttle, jitter, drive the
 * S3-upload half of the bilateral handshake.
 */
internal suspend fun MessagingServiceImpl.runColdStartRecovery(
    throttle: Semaphore,
    contact: Contact
) {
    // The permit is acquired outside the try, so a cancelled acquire never releases a permit it
    // doesn't hold.
    throttle.acquire()
    try {
        // Random 0-5000 ms jitter spreads out simultaneous onReachedS3 calls.
        val jitterMs = ThreadLocalRandom.current().nextLong(0, 5000L)
        // The permit stays held during the jitter, so the throttle also limits jobs that are still
        // waiting.
        delay(jitterMs)
        try {
            // Stamp the recovery marker before running the S3 publish.
            markRecoveryFired(contact.id)
            // The marker is already set if this throws, so a failed publish still counts as fired.
            bilateralHandshakeService.onReachedS3(contact)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "cold-start onReachedS3 failed for ${contact.id.take(8)}: ${e.message}")
        }
    } finally {
        // Released even when cancelled during the delay or the publish.
        throttle.release()
    }
}
