package com.cymevio.android.domain.model

/**
 * A group message prepared for sending, with one encoded delivery per recipient.
 */
data class GroupSendBatch(
    val messageId: String,
    val groupId: String,
    val plaintext: String,
    val timestampMs: Long,
    val epoch: Long,
    val chainCounter: Long,
    val deliveries: List<Delivery>,
    val disappearingConfig: GroupDisappearingConfig = GroupDisappearingConfig.NEVER
) {
    /** A single queued envelope addressed to one group recipient. */
    data class Delivery(
        val queuedId: String,
        val recipientContactId: String,
        val encodedEnvelope: String
    )
}
