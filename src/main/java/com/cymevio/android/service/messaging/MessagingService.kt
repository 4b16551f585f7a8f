package com.cymevio.android.service.messaging

import android.net.Uri
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.repository.MessageStatusUpdatesProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Service interface for P2P messaging.
 */
interface MessagingService : MessageStatusUpdatesProvider {
    /**
     * Flow of incoming messages from all connected peers.
     */
    val incomingMessages: SharedFlow<ChatMessage>

    /**
     * Send a text message to a peer.
     *
     * @param contactId The contact ID
     * @param content The message text
     * @return The created message
     */
    suspend fun sendMessage(contactId: String, content: String): ChatMessage

    /**
     * Send a file attachment to a peer.
     *
     * @param contactId The contact ID
     * @param uri Content URI of the file to send
     * @param displayFileName Optional display name for the file
     * @return Flow of progress updates
     */
    fun sendFile(contactId: String, uri: Uri, displayFileName: String? = null): Flow<FileTransferProgress>

    /**
     * Send read receipts for all incoming messages up to a given timestamp.
     *
     * @param contactId The contact ID
     * @param readUpToTimestampMs Timestamp up to which messages have been read
     */
    suspend fun sendReadReceipt(contactId: String, readUpToTimestampMs: Long)

    /**
     * Handle an incoming raw message.
     *
     * @param data The raw message data
     * @param isBinary Whether the data is binary or text
     */
    @Throws(MessagingException::class)
    suspend fun receiveMessage(data: ByteArray, isBinary: Boolean)

    /**
     * Start listening for incoming messages.
     */
    fun startListening()

    /**
     * Stop listening for incoming messages.
     */
    fun stopListening()

    /**
     * Resend a message that failed to send.
     *
     * @param messageId The unique message ID to resend
     * @param contactId The contact ID
     */
    suspend fun resendMessage(messageId: String, contactId: String)

    /**
     * Delete a failed message without resending.
     *
     * @param messageId The unique message ID to delete
     * @param contactId The contact ID
     */
    suspend fun deleteFailedMessage(messageId: String, contactId: String)

    /**
     * Cancel an ongoing file transfer.
     *
     * @param transferId The transfer ID to cancel
     */
    suspend fun cancelFileTransfer(transferId: String)

    /**
     * Retry sending a failed message.
     *
     * @param messageId The unique message ID to retry
     * @param contactId The contact ID
     */
    suspend fun retryFailedMessage(messageId: String, contactId: String)
}
