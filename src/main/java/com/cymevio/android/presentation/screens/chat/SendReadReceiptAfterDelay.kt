/*
 * Sends a read receipt for the given incoming message's timestamp after a short delay.
 */
package com.cymevio.android.presentation.screens.chat

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun ChatViewModel.sendReadReceiptAfterDelay(lastIncoming: ChatMessage) {
    // If the coroutine is cancelled during this 500 ms wait, no receipt is sent.
    delay(500)
    try {
        messagingService.sendReadReceipt(contactId, lastIncoming.timestamp)
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates instead of being logged as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to send read receipt: ${e.message}")
    }
}
