package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ChatMessage

/**
 * Fire the user-facing notification for a newly-arrived file message.
 */
internal suspend fun MessagingServiceImpl.notifyIncomingFileMessage(savedMessage: ChatMessage) {
    // Any exception from the notification service propagates to the caller.
    messageNotificationService.notifyIncomingMessage(savedMessage)
}
