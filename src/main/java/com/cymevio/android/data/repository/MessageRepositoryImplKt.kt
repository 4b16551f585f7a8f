/*
 * Maps an outgoing message's stored status string, read flag and confirmation flag to a display
 * status.
 */
@file:JvmName("MessageRepositoryImplKt")

package com.cymevio.android.data.repository

import com.cymevio.android.domain.model.MessageStatus

fun mapOutgoingMessageStatus(
    rawStatus: String,
    isRead: Boolean,
    confirmed: Boolean,
): MessageStatus = when {
    // Branches are checked in order, so "sending" and "failed" override both flags; for example,
    // "delivered" with isRead true gives READ.
    rawStatus == "sending" -> MessageStatus.SENDING
    rawStatus == "failed" -> MessageStatus.FAILED
    isRead || rawStatus == "read" -> MessageStatus.READ
    confirmed || rawStatus == "delivered" -> MessageStatus.DELIVERED
    else -> MessageStatus.SENT
}
