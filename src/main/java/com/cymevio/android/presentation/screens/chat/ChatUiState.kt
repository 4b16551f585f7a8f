package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.ContactCallAvailability

/**
 * Screen state held in read-only properties. With the defaults, canSendMessage is false because
 * the contact is null, the text is empty and canSendToContact is false. Sending stays blocked
 * until a contact is set, sending is allowed, non-blank text is entered and no send is in flight.
 * Whitespace-only text such as "  " also keeps it false.
 */
data class ChatUiState(
    val contact: Contact? = null,
    val messages: List<ChatMessage> = emptyList(),
    val messageText: String = "",
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val isConnected: Boolean = false,
    val error: String? = null,
    val firstUnreadMessageId: String? = null,
    val initialUnreadCount: Int = 0,
    val unreadWhileScrolledUp: Int = 0,
    /** Message IDs currently being decrypted. */
    val decryptingMessageIds: Set<String> = emptySet(),
    val showAttachmentMenu: Boolean = false,
    /** Outgoing message that has not yet been persisted. */
    val pendingOutgoingMessage: ChatMessage? = null,
    /** Current wall-clock time (Unix ms) used for rendering. Null until first set. */
    val nowMs: Long? = null,
    /** Whether the voice-memo recorder sheet is visible. */
    val showVoiceRecorder: Boolean = false,
    /** One-shot snackbar message. */
    val snackbarMessage: String? = null,
    /** Whether sending to this contact is currently allowed. Defaults to false. */
    val canSendToContact: Boolean = false,
    /**
     * True if this contact has attempted to verify us but failed.
     */
    val isVerificationFailed: Boolean = false,
    /** Granular call readiness for this contact. */
    val availability: ContactCallAvailability = ContactCallAvailability(false, false),
) {
    /**
     * True iff text is non-blank, no send is in flight, the contact is resolved, and
     * sending to the contact is allowed.
     */
    val canSendMessage: Boolean
        get() = messageText.isNotBlank() && !isSending && contact != null && canSendToContact
}
