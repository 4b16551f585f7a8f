/*
 * Room table holding one row of serialized sender-key state per group and epoch, so several epochs
 * of one group can be stored side by side. The key state is kept as opaque byte arrays, with an
 * optional array for the local sender's chain. Rows can be looked up by frameKeyEpoch or updatedAt
 * through the two indices.
 */
package com.cymevio.android.data.local.database.entities

import androidx.room.Entity
import androidx.room.Index

/**
 * Serialized group key material for sender keys.
 */
@Entity(
    tableName = "group_key_material",
    primaryKeys = ["groupId", "epoch"],
    indices = [
        Index(value = ["frameKeyEpoch"]),
        Index(value = ["updatedAt"])
    ]
)
/**
 * The composite primary key (groupId, epoch) lets one group hold a row for each epoch, while one
 * epoch of a group maps to a single row.
 */
data class GroupKeyMaterialEntity(
    val groupId: String,
    val epoch: Long,
    val groupSeed: ByteArray,
    val senderRootByContact: ByteArray,
    val replayWindowBySender: ByteArray,
    val maxSeenBySender: ByteArray,
    val frameKeyEpoch: Long,
    val updatedAt: Long,
    val selfSenderChainState: ByteArray? = null
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupKeyMaterialEntity) return false
        // contentEquals on the nullable selfSenderChainState counts two nulls as equal and null
        // against any array as unequal.
        return groupId == other.groupId &&
            epoch == other.epoch &&
            groupSeed.contentEquals(other.groupSeed) &&
            senderRootByContact.contentEquals(other.senderRootByContact) &&
            replayWindowBySender.contentEquals(other.replayWindowBySender) &&
            maxSeenBySender.contentEquals(other.maxSeenBySender) &&
            frameKeyEpoch == other.frameKeyEpoch &&
            updatedAt == other.updatedAt &&
            selfSenderChainState.contentEquals(other.selfSenderChainState)
    }

    /**
     * Folds each field into the result with the 31 multiplier, matching equals field for field, so
     * entities with equal content always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = groupId.hashCode()
        result = 31 * result + epoch.hashCode()
        result = 31 * result + groupSeed.contentHashCode()
        result = 31 * result + senderRootByContact.contentHashCode()
        result = 31 * result + replayWindowBySender.contentHashCode()
        result = 31 * result + maxSeenBySender.contentHashCode()
        result = 31 * result + frameKeyEpoch.hashCode()
        result = 31 * result + updatedAt.hashCode()
        // A null chain state adds 0, matching the null handling in equals.
        result = 31 * result + (selfSenderChainState?.contentHashCode() ?: 0)
        return result
    }
}
