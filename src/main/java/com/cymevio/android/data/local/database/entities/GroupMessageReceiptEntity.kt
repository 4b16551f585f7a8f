package com.cymevio.android.data.local.database.entities

/**
 * Per-member receipts for group messages. Two timestamps per row:
 *  - [deliveredAt]: when the message was delivered to the member.
 *  - [readAt]: when the member read the message.
 */
data class GroupMessageReceiptEntity(
    val messageId: String,
    val memberContactId: String,
    val deliveredAt: Long? = null,
    val readAt: Long? = null,
)
