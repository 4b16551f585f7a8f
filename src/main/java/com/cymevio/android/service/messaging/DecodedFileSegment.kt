/*
 * Holds one decoded chunk of a transferred file with its name, segment code, mode, content secret
 * and optional expiration. Equality and hashing are overridden so the byte array is compared by
 * content.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.TransferMode

/**
 * A decoded file segment.
 */
data class DecodedFileSegment(
    val chunkData: ByteArray,
    val fileName: String,
    val segmentCode: Int,
    val mode: TransferMode,
    val contentSecret: String,
    val expiration: ExpirationPayload? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecodedFileSegment) return false
        // contentEquals compares the bytes themselves, since default data-class equality would
        // compare array references.
        return chunkData.contentEquals(other.chunkData) &&
                fileName == other.fileName &&
                segmentCode == other.segmentCode &&
                mode == other.mode &&
                contentSecret == other.contentSecret &&
                expiration == other.expiration
    }

    override fun hashCode(): Int {
        // contentHashCode keeps hashing consistent with the content-based equals.
        var result = chunkData.contentHashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + segmentCode
        result = 31 * result + mode.hashCode()
        result = 31 * result + contentSecret.hashCode()
        // A null expiration contributes 0.
        result = 31 * result + (expiration?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints only the chunk's byte count and leaves out contentSecret.
     */
    override fun toString(): String =
        "DecodedFileSegment(fileName=$fileName, segmentCode=$segmentCode, mode=$mode, " +
                "chunkSize=${chunkData.size}, expiration=${expiration?.mode})"
}
