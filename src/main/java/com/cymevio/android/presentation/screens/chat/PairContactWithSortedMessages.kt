/*
 * Pairs a contact with its messages sorted oldest first; equal timestamps keep their input order
 * because sortedBy is stable.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact

internal fun pairContactWithSortedMessages(
    contact: Contact,
    messages: List<ChatMessage>,
): Pair<Contact, List<ChatMessage>> =
    Pair(contact, messages.sortedBy { it.timestamp })
