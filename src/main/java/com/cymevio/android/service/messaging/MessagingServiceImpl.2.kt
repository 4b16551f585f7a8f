package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.WalCheckpointProvider
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val storeForwardService: StoreForwardService,
    private val ackTimeoutManager: AckTimeoutManager,
    private val walCheckpointProvider: WalCheckpointProvider,
) : MessagingService {

    /**
     * Emit never suspends: with no replay and 20 extra slots, a slow collector loses the oldest
     * updates first, and a late subscriber sees none from before it joined.
     */
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(
        extraBufferCapacity = 20,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override val messageStatusUpdates: SharedFlow<MessageStatusUpdate>
        get() = _messageStatusUpdates.asSharedFlow()

    override suspend fun resendMessage(messageId: String, contactId: String) {
        // Gate: only resend to a mutually-verified peer.
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            // Only the first 8 characters of the contact id are logged.
            Log.w("MessagingService", "[GATE-P4-SEND] blocking resendMessage: contact not mutually verified ${contactId.take(8)}…")
            throw MessagingException("Contact not mutually verified")
        }
        val message = messageRepository.getMessageById(messageId)
            ?: throw MessagingException("Message not found: $messageId")

        // Any status other than FAILED returns silently, so a repeated resend is a no-op. The
        // verification gate has already run, so an unverified contact still throws.
        if (message.status != MessageStatus.FAILED) return

        // Mark as sending again
        messageRepository.updateMessageStatus(messageId, MessageStatus.SENDING)
        // Also emit the status change to observers
        _messageStatusUpdates.emit(MessageStatusUpdate(messageId, MessageStatus.SENDING))

        try {
            deliverMessage(message, contactId, message.content)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Restore FAILED so the message can be retried again, then re-throw to the caller.
            messageRepository.updateMessageStatus(messageId, MessageStatus.FAILED)
            _messageStatusUpdates.emit(MessageStatusUpdate(messageId, MessageStatus.FAILED))
            throw e
        }
    }

    /**
     * Full retry: reset the queue entry for [messageId], then redeliver via [resendMessage].
     *
     * A [CancellationException] thrown by the reset step is re-thrown so cooperative cancellation
     * can never be swallowed here. Any other reset failure is logged and the resend is still
     * attempted; resend failures (e.g. peer unverified) propagate to the caller.
     */
    override suspend fun retryFailedMessage(messageId: String, contactId: String) {
        try {
            storeForwardService.resetForRetry(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "Failed to reset queue entry for retry ${messageId.take(8)}: ${e.message}")
            // Fall through: still attempt the resend.
        }
        resendMessage(messageId, contactId)
    }

    /**
     * Permanently delete a failed message.
     *
     * Cancels any pending ACK-timeout watchdog, purges the queue entries for [messageId],
     * deletes the message row and finally runs a WAL checkpoint.
     *
     * The queue purge is best-effort and does not gate the row delete. Failures of the purge,
     * the row delete and the WAL checkpoint are logged and swallowed; cancellation is re-thrown.
     */
    override suspend fun deleteFailedMessage(messageId: String, contactId: String) {
        // The watchdog is cancelled before any step that can fail, so it is stopped even if every
        // later step fails.
        ackTimeoutManager.cancelWatchdog(messageId)
        try {
            storeForwardService.purgeByOriginalMessageId(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "Failed to purge queue for ${messageId.take(8)} on delete: ${e.message}")
        }
        // Runs even when the purge failed, so a queue error never keeps the row.
        try {
            messageRepository.deleteMessageById(messageId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MessagingService", "Failed to delete message row ${messageId.take(8)}", e)
        }
        try {
            // Runs whether or not the row delete succeeded.
            walCheckpointProvider.walCheckpoint()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MessagingService", "WAL checkpoint failed after delete ${messageId.take(8)}: ${e.message}")
        }
    }
}
