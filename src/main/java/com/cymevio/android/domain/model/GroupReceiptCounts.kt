package com.cymevio.android.domain.model

/**
 * Sender-side aggregate group read-receipt state for a single message.
 */
data class GroupReceiptCounts(
    val messageId: String,
    /** How many group recipients have a DELIVERED receipt. */
    val deliveredCount: Int,
    /** How many group recipients have a READ receipt. */
    val readCount: Int
)
