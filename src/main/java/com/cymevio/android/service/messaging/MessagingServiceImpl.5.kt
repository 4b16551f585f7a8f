package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.notification.MessageNotificationService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingProtocol: MessagingProtocol,
    private val messageRepository: MessageRepository,
    private val messageNotificationService: MessageNotificationService,
    private val relayClient: RelayClient,
    private val identityRepository: IdentityRepository,
    private val _incomingMessages: MutableSharedFlow<ChatMessage>,
    private val contactCardRepository: ContactCardRepository,
    private val musicBlockRepository: MusicBlockRepository,
    private val verificationPrefsRepository: VerificationPreferencesRepository,
    private val bilateralHandshakeService: BilateralHandshakeService,
) : MessagingService {

    companion object {
        private const val TAG = "MessagingService"
    }

    /** Receive a text message, routing handshake envelopes to the handshake service. */
    private suspend fun receiveTextMessage(encodedMessage: String, connectionContactId: String) {
        val decryptionKeys = getDecryptionKeyChain()

        // Handshake offers, acks and key-continuity messages are verify envelopes tagged by "a99".
        try {
            val envelope = messagingProtocol.decodeVerifyEnvelope(encodedMessage, decryptionKeys)
            // A missing or unrecognised tag falls through, and the same payload is then decoded as
            // a regular message.
            when (envelope.innerParams["a99"]) {
                "4" -> {
                    // Hashes are upper-cased here and below so that lookups and handshake calls
                    // always see one form of a sender's hash.
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleIncomingOffer(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
                "5" -> {
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleIncomingAck(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
                "7" -> {
                    val senderHash = envelope.senderInstanceHash.uppercase()
                    bilateralHandshakeService.handleKeyContinuity(senderHash, envelope.innerParams, connectionContactId)
                    return
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: MessagingProtocolException) {
            // Not a verify envelope; decode it as a regular message below.
        }

        val decoded = messagingProtocol.decodeMessage(encodedMessage, decryptionKeys)
        val senderHash = decoded.senderInstanceHash.uppercase()

        val senderContact = findKnownSender(senderHash, connectionContactId)

        // This runs before the verification gate, so a known but unverified contact still gets a
        // key refresh when the primary key was used.
        if (decoded.decryptedWithKeyTag == "primary" && senderContact != null) {
            maybeSendRelayKeyRefresh(senderContact)
        }

        // Read receipts and delivery confirmations sit after this gate, so they are also dropped
        // for unknown or unverified senders.
        if (senderContact == null || !senderContact.isMutuallyVerified) {
            // Only the first 8 characters of the hash are logged.
            Log.w(TAG, "[GATE-P3] dropping ${if (senderContact == null) "unknown" else "unverified"} sender msg ${senderHash.take(8)}…")
            return
        }

        if (decoded.isReadReceipt) {
            handleReadReceipt(decoded, connectionContactId)
            return
        }

        if (decoded.isDeliveryConfirmation) {
            handleDeliveryConfirmation(decoded, connectionContactId)
            return
        }

        // The ID is derived from the sender and message fields so the lookup below can detect a
        // repeat.
        val messageId = messagingProtocol.buildIncomingMessageId(
            senderInstanceHash = senderHash,
            senderClaimedTimestamp = decoded.timestamp.toString(),
            rawTimecode = decoded.timeCode,
            plaintext = decoded.content,
        )

        val existing = messageRepository.getMessageById(messageId)
        // A repeat is acked again but is not stored, emitted or notified.
        if (existing != null) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Duplicate message, re-acking: $messageId")
            sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
            return
        }

        val messageContactId = senderContact.id

        val exp = decoded.expiration
        val incomingExpirationMode = exp?.mode
        // This keeps the duration as sent. Only expiresAt below is capped.
        val incomingTotalDurationMs = exp?.durationMs
        val incomingExpiresAt = when (exp?.mode) {
            ExpirationMode.TIMED, ExpirationMode.CUSTOM -> {
                // Timers are capped at seven days.
                val durationMs = exp.durationMs.coerceAtMost(604_800_000L)
                // The deadline counts from local receipt time, not from the sender's timestamp.
                System.currentTimeMillis() + durationMs
            }
            ExpirationMode.BURN_ON_READ -> null
            ExpirationMode.NEVER, null -> null
        }

        var msg = ChatMessage.createIncoming(
            id = messageId,
            contactId = messageContactId,
            content = decoded.content,
            messageType = MessageType.TEXT,
            timestamp = decoded.timestamp,
        )
        // For NEVER or no expiration, the defaults from createIncoming are kept.
        if (incomingExpirationMode != null && incomingExpirationMode != ExpirationMode.NEVER) {
            msg = msg.copy(
                expirationMode = incomingExpirationMode,
                expiresAt = incomingExpiresAt,
                totalDurationMs = incomingTotalDurationMs,
            )
        }

        val storedNew = messageRepository.receiveMessage(msg)
        // False means the row already existed, for example if it was stored after the lookup
        // above.
        if (!storedNew) {
            if (BuildConfig.DEBUG) Log.d(TAG, "Duplicate at DB level, re-acking: $messageId")
            sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
            return
        }

        _incomingMessages.emit(msg)

        // Post the system notification. Wrapped in its own try/catch so a notification-side failure never prevents delivery ack.
        try {
            messageNotificationService.notifyIncomingMessage(msg)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.w(TAG, "Failed to post notification", e)
        }

        // Acknowledge delivery once the message is stored.
        sendDeliveryConfirmation(senderContact, decoded.timestamp, connectionContactId)
    }

}
