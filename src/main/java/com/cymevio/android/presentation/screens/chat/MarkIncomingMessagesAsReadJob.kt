package com.cymevio.android.presentation.screens.chat

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * borMessages must be non-empty, because maxOf throws on an empty list, and that happens before
 * the try.
 */
internal suspend fun markIncomingMessagesAsReadJob(
    borMessages: List<ChatMessage>,
    viewModel: ChatViewModel,
) {
    // Delay based on the longest read threshold across all messages
    val maxDelay = borMessages.maxOf {
        ChatViewModel.computeReadThresholdMs(it.content, it.totalDurationMs)
    }
    // Cancelling during this wait ends the job before anything is marked read.
    delay(maxDelay)
    try {
        // Marking read and starting burn-on-read share one timestamp so both use the same read
        // time.
        val now = System.currentTimeMillis()
        val messageIds = borMessages.map { it.id }
        viewModel.messageRepository.markMessagesAsRead(messageIds, now)
        // Start burn-on-read expiration for the messages just marked as read
        viewModel.messageExpirationProvider.triggerBurnOnReadForMessages(messageIds, now)
    } catch (e: CancellationException) {
        // Rethrow so that cancelling the coroutine is not logged as a failure.
        throw e
    } catch (e: Exception) {
        Log.e("ChatViewModel", "Failed to mark BOR messages as read: ${e.message}")
    }
}
