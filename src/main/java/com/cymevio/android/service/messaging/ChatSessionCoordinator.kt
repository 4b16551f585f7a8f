/*
 * Opening a chat marks the contact active, cancels its notifications, runs a message cleanup, then
 * sweeps that conversation for expiration, in that order; closing only clears the active mark.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.repository.MessageExpirationProvider
import com.cymevio.android.domain.repository.NotificationCleaner
import com.cymevio.android.service.notification.ActiveChatTracker
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Coordinates app-level side effects when a chat screen opens and closes.
 */
@Singleton
class ChatSessionCoordinator @Inject constructor(
    private val activeChatTracker: ActiveChatTracker,
    private val notificationCleaner: NotificationCleaner,
    private val messageCleanupService: MessageCleanupService,
    private val messageExpirationProvider: MessageExpirationProvider,
) {
    suspend fun openChat(contactId: String) {
        activeChatTracker.setActiveChat(contactId)
        notificationCleaner.cancelNotificationsForContact(contactId)
        messageCleanupService.cleanupNow()
        messageExpirationProvider.sweepForConversation(contactId)
    }

    /**
     * Unlike openChat, closing touches no notifications, cleanup or expiration state, and it does
     * not suspend.
     */
    fun closeChat(contactId: String) {
        activeChatTracker.clearActiveChat(contactId)
    }
}
