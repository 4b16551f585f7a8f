/*
 * Records the given message as the last one viewed in this chat, logging failures instead of
 * throwing.
 */
package com.cymevio.android.presentation.screens.chat

import android.util.Log
import com.cymevio.android.domain.model.ChatMessage
import java.util.concurrent.CancellationException

internal suspend fun markLastViewedMessage(viewModel: ChatViewModel, lastMsg: ChatMessage) {
    try {
        viewModel.contactRepository.updateLastViewedMessage(viewModel.contactId, lastMsg.id)
    } catch (e: Exception) {
        // Rethrow cancellation so the calling coroutine still stops.
        if (e is CancellationException) throw e
        Log.e("ChatViewModel", "Failed to update last viewed message: ${e.message}")
    }
}
