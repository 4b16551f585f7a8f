package com.cymevio.android.domain.repository

import com.cymevio.android.domain.model.MessageStatusUpdate

import kotlinx.coroutines.flow.SharedFlow

/**
 * Domain-layer interface exposing a flow of message status updates.
 */
interface MessageStatusUpdatesProvider {
    /** Hot flow of status updates. */
    val messageStatusUpdates: SharedFlow<MessageStatusUpdate>
}
