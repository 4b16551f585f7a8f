package com.cymevio.android.domain.model

import java.util.UUID

/**
 * Domain-Modell für chat messages.
 */
data class ChatMessage(
    /** Unique message ID */
    val id: String,
    /** Contact ID this message belongs to */
    val contactId: String,
    /** Message content */
    val content: String,
    /** Message direction (incoming/outgoing) */
    val direction: MessageDirection,
    /** Message delivery status */
    val status: MessageStatus,
    /** Message type */
    val type: MessageType,
    /** Timestamp when message was created */
    val timestamp: Long,
    /** Expiration mode for ephemeral messages */
    val expirationMode: ExpirationMode? = null,
    /** Expiration timestamp (absolute time) */
    val expiresAt: Long? = null,
    /** Total duration in milliseconds */
    val totalDurationMs: Long? = null,
    /** Timestamp when message was read */
    val readAt: Long? = null,
    /** Whether message has been edited */
    val isEdited: Boolean = false,
    /** Whether message has been confirmed */
    val confirmed: Boolean = false,
    /** Original file name (only for FILE type) */
    val fileName: String? = null,
    /** File size in bytes (only for FILE type) */
    val fileSize: Long? = null,
    /** MIME type (only for FILE type) */
    val fileMimeType: String? = null,
    /** Local file path (only for FILE type) */
    val fileLocalPath: String? = null
) {
    /**
     * Checks if this message has expiration enabled.
     */
    val hasExpiration: Boolean
        get() = expirationMode != null && expiresAt != null && totalDurationMs != null

    /**
     * Checks if this message is a file message.
     */
    val isFile: Boolean
        get() = type == MessageType.FILE && fileName != null

    /**
     * Checks if this message is from the other peer.
     */
    val isIncoming: Boolean
        get() = direction == MessageDirection.INCOMING

    /**
     * Checks if this message was sent by this device.
     */
    val isOutgoing: Boolean
        get() = direction == MessageDirection.OUTGOING

    /**
     * Checks if this message is pending delivery.
     */
    val isPending: Boolean
        get() = status == MessageStatus.SENDING

    /**
     * Checks if this message failed to send.
     */
    val isFailed: Boolean
        get() = status == MessageStatus.FAILED

    /**
     * Outgoing messages always start as SENDING and incoming ones as DELIVERED. Expiration, file
     * and readAt fields stay null, so hasExpiration and isFile are false until a copy sets them.
     */
    companion object {
        /**
         * Creates a new message for sending.
         */
        fun createOutgoing(
            contactId: String,
            content: String,
            type: MessageType = MessageType.TEXT
        ): ChatMessage {
            // The ID is a fresh random UUID and the timestamp comes from this device's clock.
            // isPending stays true until status is replaced.
            return ChatMessage(
                id = UUID.randomUUID().toString(),
                contactId = contactId,
                content = content,
                direction = MessageDirection.OUTGOING,
                status = MessageStatus.SENDING,
                type = type,
                timestamp = System.currentTimeMillis()
            )
        }

        /**
         * Creates a new received message.
         */
        fun createIncoming(
            id: String,
            contactId: String,
            content: String,
            type: MessageType = MessageType.TEXT,
            timestamp: Long = System.currentTimeMillis()
        ): ChatMessage {
            // The ID is taken from the caller unchanged and is not checked for duplicates here.
            // With no timestamp passed, the time of this call is used.
            return ChatMessage(
                id = id,
                contactId = contactId,
                content = content,
                direction = MessageDirection.INCOMING,
                status = MessageStatus.DELIVERED,
                type = type,
                timestamp = timestamp
            )
        }
    }
}
