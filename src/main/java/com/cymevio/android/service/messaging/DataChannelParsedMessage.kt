/*
 * Represents each kind of parsed data-channel message as a case of a sealed interface, so a when
 * over a value can list every case without an else branch.
 */
package com.cymevio.android.service.messaging

sealed interface DataChannelParsedMessage {
    data class TextMessage(val encodedData: String) : DataChannelParsedMessage
    data class FileSegment(val data: String, val from: String) : DataChannelParsedMessage

    data class ResumeAvailable(
        val fileId: String,
        val lastSegmentReceived: Int,
        val fileName: String,
        val from: String,
    ) : DataChannelParsedMessage

    data class ResumeAccepted(val fileId: String, val resumeFromSegment: Int, val from: String) :
        DataChannelParsedMessage

    data class ResumeRejected(val fileId: String, val reason: String, val from: String) :
        DataChannelParsedMessage

    data class RelayKeyExchange(val encodedData: String) : DataChannelParsedMessage
    /**
     * Catch-all case that keeps the message's type string alongside its raw text.
     */
    data class Unknown(val type: String, val raw: String) : DataChannelParsedMessage
}
