/*
 * Handles store-and-forward delivery events by writing SENT to the repository first and only then
 * emitting it on MessagingServiceImpl's shared status stream, so a failed write also skips the
 * emit.
 */
package com.cymevio.android.service.messaging

import android.util.Log

import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for delivery events. On a successful delivery, marks the
 * original message as SENT and publishes the status update.
 */
class DeliveryEventCollector(
    private val impl: MessagingServiceImpl
) : FlowCollector<StoreForwardService.DeliveryEvent> {
    override suspend fun emit(event: StoreForwardService.DeliveryEvent) {
        if (!event.success) return
        // Successful events with no original message id are dropped silently.
        val originalMessageId = event.originalMessageId ?: return

        try {
            impl.messageRepository.updateMessageStatus(originalMessageId, MessageStatus.SENT)
            impl._messageStatusUpdates.emit(
                MessageStatusUpdate(originalMessageId, MessageStatus.SENT)
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Other failures are only logged, so the next delivery event is still handled.
            Log.e(
                "MessagingService",
                "Failed to update original message status: $originalMessageId",
                e
            )
        }
    }
}
