/*
 * Pairs a message id with the status that message now has.
 */
package com.cymevio.android.domain.model

data class MessageStatusUpdate(val messageId: String, val newStatus: MessageStatus)
