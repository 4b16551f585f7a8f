/*
 * Waits half a second, then sends a read receipt up to the last incoming message's timestamp,
 * logging any failure except cancellation.
 */
package com.cymevio.android.presentation.screens.chat

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun sendReadReceiptOnChatOpen(viewModel: ChatViewModel, lastIncoming: ChatMessage) {
    // Short delay before sending the read receipt
    delay(500)
    // A cancelled pause throws from delay, so no receipt is sent.
    try {
        viewModel.messagingService.sendReadReceipt(viewModel.contactId, lastIncoming.timestamp)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to send read receipt on chat open: ${e.message}")
    }
}
