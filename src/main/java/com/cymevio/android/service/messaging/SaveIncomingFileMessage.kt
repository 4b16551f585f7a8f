/*
 * Maps an assembled incoming file, its decoded segment and base parameters, and the expiration
 * fields into one repository save call, and returns the message that call produces.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus

/**
 * Persist the assembled incoming file as an incoming [ChatMessage] with
 * [MessageStatus.DELIVERED]. Returns the saved message.
 */
internal suspend fun MessagingServiceImpl.saveIncomingFileMessage(
    senderContact: Contact,
    decoded: DecodedFileSegment,
    assembled: FileTransferService.AssembledIncomingFile,
    mimeType: String?,
    baseParams: DecodedBaseParameters,
    incomingFileExpiration: MessagingServiceImpl.FileExpirationFields
): ChatMessage {
    // File size is read from the assembled file on disk at save time rather than from decoded
    // metadata; a null MIME type falls back to application/octet-stream, the timestamp is the
    // decoded one from the base parameters, and the three expiration values pass through
    // unchanged.
    return messageRepository.saveFileMessage(
        contactId = senderContact.id,
        fileName = decoded.fileName,
        fileSize = assembled.file.length(),
        fileMimeType = mimeType ?: "application/octet-stream",
        fileLocalPath = assembled.file.absolutePath,
        direction = MessageDirection.INCOMING,
        status = MessageStatus.DELIVERED,
        timestamp = baseParams.timestamp,
        expirationMode = incomingFileExpiration.mode,
        expirationDurationSeconds = incomingFileExpiration.durationSeconds,
        expiresAt = incomingFileExpiration.expiresAt
    )
}
