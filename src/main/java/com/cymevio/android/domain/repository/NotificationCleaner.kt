package com.cymevio.android.domain.repository

/**
 * Port for cancelling notifications as a side-effect of cleanup.
 */
interface NotificationCleaner {
    /**
     * Cancel every notification bound to [contactId].
     */
    fun cancelNotificationsForContact(contactId: String)
}
