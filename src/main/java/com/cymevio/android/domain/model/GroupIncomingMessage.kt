/*
 * Holds one decrypted group message with the epoch values and per-sender replay state it arrived
 * with. The overrides below make both ByteArray fields count by their bytes; a data class would
 * otherwise compare and hash them by reference. Scalar fields, strings and disappearingConfig use
 * their own equals, and a null senderContactId equals only another null.
 */
package com.cymevio.android.domain.model

/**
 * disappearingConfig defaults to NEVER when the caller leaves it out.
 */
data class GroupIncomingMessage(
    val groupId: String,
    val messageId: String,
    val senderInstance: String,
    val senderContactId: String?,
    val plaintext: String,
    val timestampMs: Long,
    val epoch: Long,
    val chainCounter: Long,
    val expectedEpoch: Long,
    val replayWindowBySender: ByteArray,
    val maxSeenBySender: ByteArray,
    val disappearingConfig: GroupDisappearingConfig = GroupDisappearingConfig.NEVER
) {
    // Byte arrays are compared, hashed and printed by content.
    override fun equals(other: Any?): Boolean {
        // Returning early on the same instance skips comparing every field and both arrays.
        if (this === other) return true
        // A null or any other type is unequal, and this check also smart-casts other so its fields
        // can be read.
        if (other !is GroupIncomingMessage) return false
        return groupId == other.groupId &&
            messageId == other.messageId &&
            senderInstance == other.senderInstance &&
            senderContactId == other.senderContactId &&
            plaintext == other.plaintext &&
            timestampMs == other.timestampMs &&
            epoch == other.epoch &&
            chainCounter == other.chainCounter &&
            expectedEpoch == other.expectedEpoch &&
            replayWindowBySender.contentEquals(other.replayWindowBySender) &&
            maxSeenBySender.contentEquals(other.maxSeenBySender) &&
            disappearingConfig == other.disappearingConfig
    }

    /**
     * This must agree with equals: two messages whose arrays hold the same bytes in different
     * array objects give the same hash.
     */
    override fun hashCode(): Int {
        var result = groupId.hashCode()
        result = result * 31 + messageId.hashCode()
        result = result * 31 + senderInstance.hashCode()
        // A null senderContactId adds 0, so it hashes like any sender whose hashCode is 0.
        result = result * 31 + (senderContactId?.hashCode() ?: 0)
        result = result * 31 + plaintext.hashCode()
        result = result * 31 + timestampMs.hashCode()
        result = result * 31 + epoch.hashCode()
        result = result * 31 + chainCounter.hashCode()
        result = result * 31 + expectedEpoch.hashCode()
        result = result * 31 + replayWindowBySender.contentHashCode()
        result = result * 31 + maxSeenBySender.contentHashCode()
        result = result * 31 + disappearingConfig.hashCode()
        return result
    }

    /**
     * contentToString writes an array as, say, [1, -2] rather than an identity string, and a null
     * senderContactId prints as null.
     */
    override fun toString(): String {
        return "GroupIncomingMessage(groupId=" + groupId +
            ", messageId=" + messageId +
            ", senderInstance=" + senderInstance +
            ", senderContactId=" + senderContactId +
            ", plaintext=" + plaintext +
            ", timestampMs=" + timestampMs +
            ", epoch=" + epoch +
            ", chainCounter=" + chainCounter +
            ", expectedEpoch=" + expectedEpoch +
            ", replayWindowBySender=" + replayWindowBySender.contentToString() +
            ", maxSeenBySender=" + maxSeenBySender.contentToString() +
            ", disappearingConfig=" + disappearingConfig + ")"
    }
}
