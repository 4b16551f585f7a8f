/*
 * Watches a connected/disconnected Boolean flow. On the first true after a false, it resets
 * queued-message attempts and retries every queue. The shared BooleanRef records whether a
 * disconnect was seen, so repeated true values do nothing.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import kotlin.jvm.internal.Ref

internal class NetworkRestorationCollector(
        private val wasDisconnected: Ref.BooleanRef,
        private val service: StoreForwardService
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {

    override suspend fun emit(connected: Boolean) {
        if (!connected) {
            wasDisconnected.element = true
        } else if (wasDisconnected.element) {
            // The flag is cleared before the work starts, so a later true without a new disconnect
            // does not trigger it again, even if this attempt fails.
            wasDisconnected.element = false
            try {
                service.awaitHydration()
                // Reset attempts for entries newer than 3 days
                val threeDaysAgo = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000L)
                service.queuedMessageRepository.resetAllAttempts(
                        3,
                        threeDaysAgo
                )
                Log.i(
                        "StoreForwardService",
                        "Network restored — reset attempts for active entries, flushing"
                )
                // The retry runs only after hydration and the attempt reset have finished.
                service.retryAllQueuedMessages()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(
                        "StoreForwardService",
                        "Failed to reset/flush on network restoration",
                        e
                )
            }
        }
    }

}
