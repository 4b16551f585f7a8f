package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay

/**
 * Retries queued messages for one contact. Each message tries the direct connection first and
 * falls back to the relay, and failures are recorded as backoff or permanent failure.
 */
@Singleton
class StoreForwardService @Inject constructor(
    private val queuedMessageRepository: QueuedMessageRepository,
    private val messagingConnectionManager: MessagingConnectionManager,
    private val relayTransport: RelayTransport,
    private val contactRepository: ContactRepository,
    private val fileStorageRepository: FileStorageRepository
) {
    companion object {
        private const val TAG = "StoreForwardService"
        /** nextRetryAt stamped on a message that has used up its attempts. */
        private const val PERMANENT_FAILURE_SENTINEL = 0
    }

    /** Classifies why a queued message failed permanently. */
    enum class FailureReason { ATTEMPTS_EXHAUSTED, TTL_EXPIRED, ACK_TIMEOUT }

    /**
     * Callback to register an ack timeout after replaying a queued message.
     * Signature: (messageId, contactId) -> Unit
     * messageId must be the ORIGINAL message ID (from queued message), not the replay ID.
     */
    private var ackWatchdogArmer: ((String, String) -> Unit)? = null

    /**
     * Internal retry implementation with bypass option.
     * @param force If true, bypasses nextRetryAt filter
     */
    private suspend fun retryQueuedMessagesInternal(contactId: String, force: Boolean): Int {
        // Only retry for mutually verified contacts
        if (!isVerifiedConnectionPeer(contactId, contactRepository)) {
            if (BuildConfig.DEBUG) Log.w(TAG, "[GATE-P4-SEND] skipping queued retry: contact not mutually verified ${contactId.take(8)}…")
            return 0
        }
        val now = System.currentTimeMillis()
        // Messages anchored more than 72 hours ago are too old to retry
        val expiryThreshold = now - 259_200_000L

        // Get all messages for this contact, then filter in-memory
        val allMessages = queuedMessageRepository.getByContactId(contactId)

        // 259,200,000 ms is 72 h. A message at 3 attempts stays excluded by the attempts check
        // alone, since its nextRetryAt of 0 always passes the timing test. Force skips only the
        // timing test.
        val messages = allMessages.filter { msg ->
            // Always apply: TTL anchor, permanent failure, client expiry
            msg.ttlAnchorMs > expiryThreshold &&
            msg.attempts < 3 &&
            (msg.expiresAt == null || msg.expiresAt > now) &&
            // Apply retry timing filter only if not forced
            (force || msg.nextRetryAt <= now) &&
            // Skip messages that are still awaiting an ack
            !isAwaitingAck(msg)
        }

        if (BuildConfig.DEBUG) {
            // The per-reason counts can overlap, because one message may fail several checks, so
            // their sum can exceed the filtered count.
            val filtered = allMessages.size - messages.size
            if (filtered > 0) {
                val expiredCount = allMessages.count { it.expiresAt != null && it.expiresAt <= now }
                val maxAttemptsCount = allMessages.count { it.attempts >= 3 }
                val tooOldCount = allMessages.count { it.ttlAnchorMs <= expiryThreshold }
                val notReadyCount = if (!force) allMessages.count { it.nextRetryAt > now } else 0
                val awaitingAckCount = allMessages.count { isAwaitingAck(it) }
                Log.d(TAG, "Filtered $filtered/${allMessages.size} messages for ${contactId.take(8)}... " +
                        "(expired=$expiredCount, maxAttempts=$maxAttemptsCount, tooOld=$tooOldCount, " +
                        "notReady=$notReadyCount, awaitingAck=$awaitingAckCount, force=$force)")
            }
        }

        if (messages.isEmpty()) {
            return 0
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Retrying ${messages.size} queued messages for contact: ${contactId.take(8)}...")
        }

        var successCount = 0

        for (queuedMessage in messages) {
            try {
                // Read encrypted content from either DB column or staging file
                val encryptedContent = if (queuedMessage.isFileBacked) {
                    // When a staging file is missing, the row is deleted without a delivery event
                    // and without counting as an attempt.
                    val bytes = fileStorageRepository.readStoreForwardPayload(queuedMessage.encryptedContent)
                    if (bytes == null) {
                        Log.w(TAG, "Staging file missing for ${queuedMessage.id}, removing from queue")
                        queuedMessageRepository.delete(queuedMessage.id)
                        continue
                    }
                    String(bytes, Charsets.UTF_8)
                } else {
                    queuedMessage.encryptedContent
                }

                var sent = false
                var sentViaDataChannel = false

                // Try direct delivery over the messaging connection first
                if (messagingConnectionManager.ensureConnection(contactId)) {
                    // Wait for connection
                    var waitAttempts = 0
                    // Waits up to 50 × 100 ms, about 5 s, for the connection to come up before
                    // falling back to the relay.
                    while (!messagingConnectionManager.hasConnection(contactId) && waitAttempts < 50) {
                        delay(100)
                        waitAttempts++
                    }

                    if (messagingConnectionManager.hasConnection(contactId)) {
                        try {
                            messagingConnectionManager.sendMessage(contactId, encryptedContent)
                            sent = true
                            sentViaDataChannel = true
                        } catch (e: CancellationException) {
                            throw e
                        } catch (wsEx: Exception) {
                            // Direct send failed, will try the relay below
                        }
                    }
                }

                // Fall back to the relay if direct delivery failed or was unavailable
                if (!sent) {
                    // The relay gets the queue row ID, not the original message ID.
                    sent = relayTransport.send(contactId, encryptedContent, queuedMessage.id)
                }

                if (sent) {
                    // Arm the ack watchdog only for messages sent over the direct connection
                    val originalMessageId = queuedMessage.originalMessageId
                    // The watchdog is keyed by the original message ID, as the armer contract
                    // requires. Relay sends and rows without an original ID arm nothing.
                    if (sentViaDataChannel && originalMessageId != null) {
                        ackWatchdogArmer?.invoke(originalMessageId, contactId)
                    }

                    // Counts sends, not acknowledgements. A 1 s pause follows each success, so a
                    // batch of n successes takes at least n seconds.
                    successCount++
                    emitDeliveryEvent(queuedMessage.id, contactId, true, null, queuedMessage.originalMessageId)
                    // Pause between successful deliveries
                    delay(1000)
                } else {
                    // Both paths failed - DO NOT delete, apply backoff
                    val nextAttempt = queuedMessage.attempts + 1
                    // With attempts starting at 0, the third failure is permanent and its
                    // nextRetryAt is stamped with the sentinel 0.
                    if (nextAttempt >= 3) {
                        // Mark as permanent failure - will be excluded from future retries
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, PERMANENT_FAILURE_SENTINEL.toLong())
                        notifyPermanentFailure(queuedMessage, FailureReason.ATTEMPTS_EXHAUSTED)
                    } else {
                        val backoffMs = calculateBackoffMs(nextAttempt)
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, System.currentTimeMillis() + backoffMs)
                    }
                    emitDeliveryEvent(queuedMessage.id, contactId, false, "All transports failed", queuedMessage.originalMessageId)
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to deliver queued message: ${queuedMessage.id}", e)

                // Apply exponential backoff on exception
                val nextAttempt = queuedMessage.attempts + 1
                // The attempt update is guarded separately, so a database error still leads to the
                // failure notice and the delivery event below.
                try {
                    if (nextAttempt >= 3) {
                        // Mark as permanent failure - will be excluded from future retries
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, PERMANENT_FAILURE_SENTINEL.toLong())
                    } else {
                        val backoffMs = calculateBackoffMs(nextAttempt)
                        queuedMessageRepository.incrementAttempts(queuedMessage.id, System.currentTimeMillis() + backoffMs)
                    }
                } catch (ex: CancellationException) {
                    throw ex
                } catch (dbEx: Exception) {
                    Log.e(TAG, "Failed to update attempt count", dbEx)
                }

                // Notify if permanent failure
                if (nextAttempt >= 3) {
                    notifyPermanentFailure(queuedMessage, FailureReason.ATTEMPTS_EXHAUSTED)
                }
                emitDeliveryEvent(queuedMessage.id, contactId, false, e.message, queuedMessage.originalMessageId)
            }
        }

        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Retry complete: $successCount/${messages.size} delivered")
        }
        // Only messages that were sent count here. Deleted, failed and filtered messages are
        // excluded.
        return successCount
    }

}
