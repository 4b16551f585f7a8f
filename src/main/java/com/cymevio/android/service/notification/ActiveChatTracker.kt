package com.cymevio.android.service.notification

import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Tracks which chat screen is currently visible so MessageNotificationService
 * can skip notifications for the active conversation.
 */
@Singleton
class ActiveChatTracker @Inject constructor() {
    private val activeChatContactId = AtomicReference<String?>(null)

    fun setActiveChat(contactId: String) {
        activeChatContactId.set(contactId)
    }

    /**
     * Only clears if the given contactId matches the currently tracked chat.
     * Prevents a race where a leaving screen clears a different contact's state
     * after a new screen already set it.
     */
    fun clearActiveChat(contactId: String) {
        activeChatContactId.compareAndSet(contactId, null)
    }

    fun isActiveChat(contactId: String): Boolean = activeChatContactId.get() == contactId
}
