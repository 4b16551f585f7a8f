package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ChatMessage

/**
 * A missing message, or one whose `expiresAt` is at or before [now], counts as expired.
 */
fun isMessageExpiredForFileQueue(message: ChatMessage?, now: Long): Boolean {
    if (message == null) return true
    // A message with no expiresAt never counts as expired here.
    return message.expiresAt?.let { it <= now } ?: false
}
