/*
 * Holds one queued group relay envelope with its retry bookkeeping, and overrides data-class
 * equality so both byte-array fields compare and hash by content. equals and hashCode cover the
 * same twelve fields, so equal instances always share a hash code.
 */
package com.cymevio.android.data.local.database.entities

/**
 * A queued group relay envelope together with its retry state.
 */
data class GroupRelayEntity(
    val id: String,
    val groupId: String,
    val senderContactId: String,
    val finalRecipientHash: String,
    val payload: ByteArray,
    val senderSignature: ByteArray,
    val enqueuedAt: Long,
    val expiresAt: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val lastError: String? = null,
    val groupSendId: String? = null,
) {
    // Byte arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        // The same reference returns early, before any array content scan.
        if (this === other) return true
        if (other !is GroupRelayEntity) return false
        // lastError and groupSendId count as equal when both are null, because Kotlin's == is
        // null-safe.
        return id == other.id &&
            groupId == other.groupId &&
            senderContactId == other.senderContactId &&
            finalRecipientHash == other.finalRecipientHash &&
            payload.contentEquals(other.payload) &&
            senderSignature.contentEquals(other.senderSignature) &&
            enqueuedAt == other.enqueuedAt &&
            expiresAt == other.expiresAt &&
            attempts == other.attempts &&
            nextAttemptAt == other.nextAttemptAt &&
            lastError == other.lastError &&
            groupSendId == other.groupSendId
    }

    override fun hashCode(): Int {
        // Folds the fields in declaration order with multiplier 31; a null optional field adds 0.
        var result = id.hashCode()
        result = 31 * result + groupId.hashCode()
        result = 31 * result + senderContactId.hashCode()
        result = 31 * result + finalRecipientHash.hashCode()
        // contentHashCode matches contentEquals in equals; identity hashing would break that
        // match.
        result = 31 * result + payload.contentHashCode()
        result = 31 * result + senderSignature.contentHashCode()
        result = 31 * result + enqueuedAt.hashCode()
        result = 31 * result + expiresAt.hashCode()
        result = 31 * result + attempts
        result = 31 * result + nextAttemptAt.hashCode()
        result = 31 * result + (lastError?.hashCode() ?: 0)
        result = 31 * result + (groupSendId?.hashCode() ?: 0)
        return result
    }
}
