/*
 * Pairs a byte payload with a binary flag. equals and hashCode compare the array contents, because
 * arrays otherwise compare by reference.
 */
package com.cymevio.android.service.webrtc

data class DataChannelMessage(
    val data: ByteArray,
    val isBinary: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataChannelMessage) return false
        return data.contentEquals(other.data) && isBinary == other.isBinary
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + isBinary.hashCode()
        return result
    }
}
