/*
 * Orders chat messages by timestamp in ascending order, so earlier messages sort first.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.ChatMessage
import kotlin.comparisons.compareValues

class ChatMessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.timestamp, b.timestamp)
}
