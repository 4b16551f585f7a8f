package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.MessageRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messageRepository: MessageRepository,
    private val contactRepository: ContactRepository,
    private val storeForwardService: StoreForwardService,
    private val messageExpirationService: MessageExpirationService,
    private val ackTimeoutManager: AckTimeoutManager
) : MessagingService {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * With no replay, emits made while nobody collects are dropped; the buffer lets up to 64
     * updates queue before a slow collector makes emit suspend.
     */
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(extraBufferCapacity = 64)

    /**
     * Handle an incoming read receipt.
     *
     * Looks up the outgoing messages to the sender up to the receipt's cutoff timestamp,
     * marks them as READ, triggers burn-on-read for them and notifies observers.
     *
     * @param decoded The decoded READ_RECEIPT wire message.
     */
    private suspend fun handleReadReceipt(decoded: DecodedMessage, connectionContactId: String?) {
        val cutoff = decoded.readUpToTimestampMs
        // A zero or negative cutoff carries no read position, so nothing is marked.
        if (cutoff <= 0) return

        // Upper-cased before every lookup so differently cased hashes resolve to the same contact.
        val senderHash = decoded.senderInstanceHash.uppercase()
        // Lookup order is instance name, then name hash, then the connection's contact; if all
        // miss, the receipt is dropped.
        val contact = contactRepository.getContactByInstanceName(senderHash)
            ?: contactRepository.getContactByNameHash(senderHash)
            ?: connectionContactId?.let { contactRepository.getContact(it) }
            ?: return

        val messageIds = messageRepository.getOutgoingMessageIdsForReadReceipt(contact.id, cutoff)
        if (messageIds.isEmpty()) return

        // One timestamp serves as both the read time and the burn-on-read start, so the two stay
        // consistent.
        val now = System.currentTimeMillis()
        messageRepository.markMessagesAsRead(messageIds, now)
        messageExpirationService.triggerBurnOnReadForMessages(messageIds, now)

        messageIds.forEach { messageId ->
            _messageStatusUpdates.emit(
                MessageStatusUpdate(messageId = messageId, status = MessageStatus.READ)
            )
        }
    }

    /**
     * Handle an incoming delivery confirmation.
     *
     * The confirmed timestamp ([DecodedMessage.confirmedTimestampMs]) is the original
     * sender-assigned timestamp of the message being confirmed, which identifies which
     * outgoing message to mark as DELIVERED.
     *
     * @param decoded The decoded DELIVERY_CONFIRMATION wire message.
     */
    private suspend fun handleDeliveryConfirmation(decoded: DecodedMessage, connectionContactId: String?) {
        val confirmedTs = decoded.confirmedTimestampMs
        if (confirmedTs <= 0) return

        val senderHash = decoded.senderInstanceHash.uppercase()
        val contact = contactRepository.getContactByInstanceName(senderHash)
            ?: contactRepository.getContactByNameHash(senderHash)
            ?: connectionContactId?.let { contactRepository.getContact(it) }
            ?: return

        val rows = messageRepository.markMessageConfirmed(contact.id, confirmedTs)
        // Zero rows means no matching message or one already confirmed, so a duplicate
        // confirmation neither cancels a watchdog nor re-emits DELIVERED.
        if (rows <= 0) return

        val messageId = messageRepository.getMessageIdByTimestamp(contact.id, confirmedTs) ?: return

        // Cancel pending watchdog — no retry needed
        ackTimeoutManager.cancelWatchdog(messageId)

        // Notify observers
        _messageStatusUpdates.emit(
            MessageStatusUpdate(messageId = messageId, status = MessageStatus.DELIVERED)
        )

        // Remove the SF backup for this message —
        // the recipient has confirmed receipt, so the backup is no longer needed.
        storeForwardService.removeBackupByOriginalMessageId(messageId)
    }

    /**
     * Fire-and-forget: Sends a [WireMessage.Type.DELIVERY_CONFIRMATION] back to [senderContact]
     * confirming we received a transport-layer message with [originalTimestampMs].
     *
     * Errors are silently ignored.
     */
    private fun sendDeliveryConfirmation(senderContact: Contact, originalTimestampMs: Long, connectionContactId: String?) {
        scope.launch {
            try {
                sendDeliveryConfirmationTask(senderContact, originalTimestampMs, connectionContactId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancelling the scope still stops this coroutine; the broad catch
                // below would otherwise swallow it.
                throw e
            } catch (_: Exception) { /* ignore — fire-and-forget delivery confirmation */ }
        }
    }
}
