/*
 * Holds a group's key state at one epoch: a seed, per-contact sender roots and per-sender replay
 * data, plus a separate frameKeyEpoch and an updatedAt value. The overrides below make all four
 * ByteArray fields count by content. As a result, two copies loaded separately with the same bytes
 * are equal and can be found in hash-based sets and maps.
 */
package com.cymevio.android.domain.model

data class GroupKeyMaterial(
    val groupId: String,
    val epoch: Long,
    val groupSeed: ByteArray,
    val senderRootByContact: ByteArray,
    val replayWindowBySender: ByteArray,
    val maxSeenBySender: ByteArray,
    val frameKeyEpoch: Long,
    val updatedAt: Long
) {
    // Byte arrays are compared, hashed and printed by content.
    override fun equals(other: Any?): Boolean {
        // Returning early on the same instance skips comparing four arrays.
        if (this === other) return true
        if (other !is GroupKeyMaterial) return false
        // The cheaper scalar fields are checked first, so a differing groupId or epoch returns
        // false before any array is scanned.
        return groupId == other.groupId && epoch == other.epoch &&
            groupSeed.contentEquals(other.groupSeed) &&
            senderRootByContact.contentEquals(other.senderRootByContact) &&
            replayWindowBySender.contentEquals(other.replayWindowBySender) &&
            maxSeenBySender.contentEquals(other.maxSeenBySender) &&
            frameKeyEpoch == other.frameKeyEpoch &&
            updatedAt == other.updatedAt
    }

    /**
     * Each step multiplies by 31 and adds the next field's hash, and Int overflow wraps silently.
     * Changing arrays after the object is stored in a hash set or map changes this result, so it
     * will no longer be found there.
     */
    override fun hashCode(): Int {
        var result = groupId.hashCode()
        result = result * 31 + epoch.hashCode()
        result = result * 31 + groupSeed.contentHashCode()
        result = result * 31 + senderRootByContact.contentHashCode()
        result = result * 31 + replayWindowBySender.contentHashCode()
        result = result * 31 + maxSeenBySender.contentHashCode()
        result = result * 31 + frameKeyEpoch.hashCode()
        result = result * 31 + updatedAt.hashCode()
        return result
    }

    /**
     * Every array is written out in full, one signed byte at a time.
     */
    override fun toString(): String {
        return "GroupKeyMaterial(groupId=" + groupId +
            ", epoch=" + epoch +
            ", groupSeed=" + groupSeed.contentToString() +
            ", senderRootByContact=" + senderRootByContact.contentToString() +
            ", replayWindowBySender=" + replayWindowBySender.contentToString() +
            ", maxSeenBySender=" + maxSeenBySender.contentToString() +
            ", frameKeyEpoch=" + frameKeyEpoch +
            ", updatedAt=" + updatedAt + ")"
    }
}
