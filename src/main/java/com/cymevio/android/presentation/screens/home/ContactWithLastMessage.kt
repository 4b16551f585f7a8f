package com.cymevio.android.presentation.screens.home

import com.cymevio.android.domain.model.Contact

/**
 * Contact with its unread message count for display.
 */
data class ContactWithLastMessage(
    val contact: Contact,
    val unreadCount: Int
)
