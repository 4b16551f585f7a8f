package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageStatusUpdate
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.VerificationEventBus
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val messageRepository: MessageRepository,
    private val storeForwardService: StoreForwardService,
    private val codeRotationProvider: CodeRotationProvider,
    private val messageExpirationService: MessageExpirationService,
    private val verificationEventBus: VerificationEventBus,
    private val ackTimeoutManager: AckTimeoutManager
) : MessagingService {

    /**
     * Volatile because the field is replaced inside the lock but may be read outside it.
     */
    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val isListening = AtomicBoolean(false)
    private val coldStartSweepDone = AtomicBoolean(false)

    override val incomingMessages: SharedFlow<ChatMessage> = MutableSharedFlow<ChatMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    /**
     * With no replay, updates sent before a collector subscribes are lost. Once 64 are buffered
     * for a slow collector, emit suspends instead of dropping.
     */
    private val _messageStatusUpdates = MutableSharedFlow<MessageStatusUpdate>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND
    )

    override val messageStatusUpdates: SharedFlow<MessageStatusUpdate>
        get() = _messageStatusUpdates

    override fun startListening() {
        // A fresh scope is created for each start, and the local copy keeps every launch below on
        // that scope even if the field is reassigned later.
        val capturedScope = synchronized(this) {
            // Repeated calls while already listening return here, so handlers and collectors are
            // set up once per listening period.
            if (!isListening.compareAndSet(false, true)) return
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope
        }
        // Handlers are registered before the services start, so events raised during start already
        // have a handler.
        storeForwardService.setAckTimeoutHandlers(
            onSent = { originalMessageId, _ ->
                ackTimeoutManager.startFromSent(originalMessageId)
            },
            onAcked = { originalMessageId ->
                ackTimeoutManager.cancel(originalMessageId)
            },
            onNack = { originalMessageId ->
                ackTimeoutManager.cancel(originalMessageId)
            },
        )
        storeForwardService.setPermanentFailureListener { originalMessageId, _, _ ->
            try {
                val flipped = messageRepository.updateStatusUnlessTerminal(
                    originalMessageId,
                    MessageStatus.FAILED
                )
                // Messages that are already terminal keep their expiration metadata and produce no
                // status update.
                if (!flipped) return@setPermanentFailureListener
                messageRepository.clearExpirationMetadata(originalMessageId)
                _messageStatusUpdates.emit(
                    MessageStatusUpdate(originalMessageId, MessageStatus.FAILED)
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot swallow it and keep a
                // cancelled caller running.
                throw e
            } catch (e: Exception) {
                // Best-effort: any failure while marking the message failed is ignored.
            }
        }

        messagingConnectionManager.start()
        storeForwardService.start()
        messageExpirationService.start()

        capturedScope.launch {
            messagingConnectionManager.incomingMessages.collect { incoming ->
                onIncomingMessage(incoming)
            }
        }

        capturedScope.launch {
            verificationEventBus.instanceVerifiedEvents.collect { event ->
                launch {
                    val payload = buildVerificationPayload(event)
                    val sent = messagingConnectionManager.sendVerificationCode(payload)
                    if (sent) {
                        // Delivered live: the code no longer needs to be kept as pending.
                        messagingConnectionManager.clearLastSentVerificationCode(event.instanceId)
                        verificationEventBus.clearLastEmittedPayload(event.instanceId)
                    } else {
                        // Not delivered: mark it pending so it can be sent again later.
                        messagingConnectionManager.markVerificationCodePending(event.instanceId)
                    }
                }
            }
        }

        capturedScope.launch {
            codeRotationProvider.rotationConfirmed.collect { event ->
                onRotationConfirmed(event)
            }
        }

        capturedScope.launch {
            storeForwardService.deliveryEvents.collect { event ->
                onDeliveryEvent(event)
            }
        }

        // The cold-start recovery sweep runs at most once, even if listening is restarted.
        if (coldStartSweepDone.compareAndSet(false, true)) {
            capturedScope.launch { runColdStartRecoverySweep() }
        }
    }
}
