/*
 * Drives a single chat screen: it reads the contact id from saved state, opens the chat session
 * and messaging connection, and merges the contact and message flows into one ChatUiState that the
 * screen collects. Each emission of the combined flow does several things: it flags new incoming
 * messages for the decrypt animation, raises a tooltip for new failures, marks messages read and
 * sends debounced read receipts while the list sits at the bottom, keeps an optimistic echo of the
 * text being sent, and hides expired messages. A 1-second ticker runs only while any message can
 * expire. Sending is gated on mutual verification, and attachment work goes to an
 * AttachmentCoordinator that shares the same state.
 */
package com.cymevio.android.presentation.screens.chat

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.BuildConfig
import com.cymevio.android.R
import com.cymevio.android.domain.model.ActiveTransfer
import com.cymevio.android.domain.model.ChatMessage
import com.cymevio.android.domain.model.ContactCallAvailability
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.MessageDirection
import com.cymevio.android.domain.model.MessageStatus
import com.cymevio.android.domain.model.MessageType
import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.MessageExpirationProvider
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.TransferProgressProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.messaging.ChatSessionCoordinator
import com.cymevio.android.service.messaging.FileSendQueueManager
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.messaging.MessagingService
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Image-quality values that [ChatViewModel.imageQualityLabel] names; others read as Medium. */
internal object ImageQualityDefaults {
    /**
     * These exact strings are compared with the stored image-quality preference, so a stored value
     * must match one of them character for character to get its own label.
     */
    const val ORIGINAL = "90%"
    const val HIGH = "75%"
    const val MEDIUM = "50%"
    const val LOW = "25%"
}

/**
 * Hilt builds this view model and supplies the SavedStateHandle that holds the "contactId"
 * argument. The helpers showFailedMessageTooltip, markIncomingMessagesAsReadJob and
 * emitOpenFileRequest are called from here and, except emitOpenFileRequest, receive this view
 * model itself. The internal members are visible to any code in the same module.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val application: Application,
    internal val contactRepository: ContactRepository,
    internal val messageRepository: MessageRepository,
    internal val messagingService: MessagingService,
    private val messagingConnectionManager: MessagingConnectionManager,
    private val chatSessionCoordinator: ChatSessionCoordinator,
    internal val userPreferencesRepository: UserPreferencesRepository,
    internal val messageExpirationProvider: MessageExpirationProvider,
    private val activeTransferTracker: TransferProgressProvider,
    private val fileStorageRepository: FileStorageRepository,
    private val fileSendQueueManager: FileSendQueueManager
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
        private const val DIAG_TAG = "DIAG_Chat"

        /**
         * This is the lower bound in seconds for the text-based estimate before any duration cap
         * applies.
         */
        private const val READ_THRESHOLD_SECONDS_MIN = 2
        // At least 2s; when a duration over 2s is given, capped at that duration minus 2s.
        fun computeReadThresholdMs(content: String, totalDurationMs: Long?): Long {
            // Any run of whitespace counts as one separator. Blank or empty content still yields a
            // one-element list, so the count is at least 1.
            val wordCount = content.trim().split(Regex("\\s+")).size
            // Every four whole words add one second to a two-second base. For example, 10 words
            // give 2 + 10/4 = 4 seconds, because integer division drops the remainder.
            val textBased = maxOf(READ_THRESHOLD_SECONDS_MIN, 2 + wordCount / 4)
            // A null duration becomes 0, which fails the > 2.0 test, so the text-based value alone
            // is used.
            val durationSec = (totalDurationMs ?: 0L) / 1000.0
            return if (durationSec > 2.0) {
                // The smaller of the two values is truncated to whole seconds before it is scaled.
                // For example, 10 words with 5000 ms total give min(4.0, 3.0) = 3, which is 3000
                // ms. With 4500 ms total they give min(4.0, 2.5), which truncates to 2, or 2000
                // ms.
                minOf(textBased.toDouble(), durationSec - 2.0).toLong() * 1000L
            } else {
                textBased.toLong() * 1000L
            }
        }
    }

    /**
     * A missing navigation argument becomes "". The init block checks for that and skips all
     * observation.
     */
    internal val contactId: String = savedStateHandle.get<String>("contactId") ?: ""

    /**
     * This is the single source of UI truth. It is internal, and AttachmentCoordinator also writes
     * to it through the update lambda passed below.
     */
    internal val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * This holds the ids of FAILED messages that have already been counted. It is seeded on the
     * first load, so failures that existed before the screen opened never raise the tooltip.
     */
    private val seenFailedMessageIds: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()
    /**
     * The coordinator gets an update lambda and a read lambda over _uiState rather than the flow
     * itself. As a result, attachment state changes land in the same ChatUiState as the message
     * changes.
     */
    private val attachments: AttachmentCoordinator = AttachmentCoordinator(
        application,
        contactId,
        fileStorageRepository,
        userPreferencesRepository,
        fileSendQueueManager,
        viewModelScope,
        { transform -> _uiState.update(transform) },
        { _uiState.value }
    )

    /**
     * The tracker lists transfers for every contact, and only this contact's are kept.
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a brief recomposition or rotation does not restart it.
     */
    val activeTransfers: StateFlow<List<ActiveTransfer>> =
        activeTransferTracker.activeTransfersList()
            .map { list -> list.filter { it.contactId == contactId } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Label for the current image-quality setting. */
    val imageQualityLabel: StateFlow<String?> =
        userPreferencesRepository.userPreferences
            .map { prefs ->
                "Quality: " + when (prefs.imageQuality) {
                    // The value starts as null until the first preferences emission, so the screen
                    // can tell "not loaded" apart from a label.
                    ImageQualityDefaults.ORIGINAL -> "Original"
                    ImageQualityDefaults.HIGH -> "High"
                    ImageQualityDefaults.MEDIUM -> "Medium"
                    ImageQualityDefaults.LOW -> "Low"
                    else -> "Medium"
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Whether the return key sends the message. */
    val returnKeySends: StateFlow<Boolean> =
        userPreferencesRepository.userPreferences
            .map { prefs -> prefs.returnKeySends }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)


    /**
     * At most one read receipt is pending at a time. Every place that schedules one cancels this
     * job first, so a burst of updates within 500 ms sends only the last receipt.
     */
    private var readReceiptJob: Job? = null

    /**
     * This is a default MutableSharedFlow with no replay. A request emitted while nothing is
     * collecting is not kept for a later collector.
     */
    internal val _fileOpenRequest = MutableSharedFlow<FileOpenRequest>()
    val fileOpenRequest: SharedFlow<FileOpenRequest> = _fileOpenRequest.asSharedFlow()
    /**
     * This starts true, so once the first load completes, later emissions mark the newest message
     * as viewed until the screen reports a scroll away.
     */
    private var isAtBottom = true

    /**
     * This is the size of the stored list at the previous emission. A larger size, combined with
     * an incoming last message, signals new arrivals.
     */
    private var previousMessageCount = 0
    /**
     * This is the newest message id already written as last-viewed. Comparing against it avoids
     * repeating the repository write and read receipt for the same message.
     */
    private var lastMarkedMessageId: String? = null
    /**
     * This stays false until the first combined emission has been handled. It separates the first
     * load's bookkeeping from the per-update logic.
     */
    private var initialLoadComplete = false
    /**
     * These are the burn-on-read jobs that are still running. They are cancelled in onCleared, and
     * finished ones are pruned before each new one is added.
     */
    private val burnOnReadJobs = mutableListOf<Job>()
    /**
     * These ids have already been put into decryptingMessageIds. This stops the same message from
     * being animated twice, and onDecryptionComplete removes the id again.
     */
    private val animatedMessageIds = mutableSetOf<String>()

    /**
     * This records the last accepted retry time per message id. It is read and written atomically
     * through compute in onRetryMessage.
     */
    private val lastRetryAtMs = ConcurrentHashMap<String, Long>()
    /**
     * A retry for the same message id within this many milliseconds of the last accepted one is
     * dropped.
     */
    private val retryRateLimitMs: Long = 2_000L
    /**
     * This is the running 1-second expiry ticker, or null when no visible message has an expiry.
     */
    private var expiryTickerJob: Job? = null

    /**
     * With a valid id, three things start in the view model scope. The session open, the
     * unread-state load followed by observation, and the connection attempt each run in their own
     * coroutine and do not wait for each other.
     */
    init {
        if (contactId.isNotBlank()) {
            viewModelScope.launch {
                // This is paired with closeChat in onCleared.
                chatSessionCoordinator.openChat(contactId)
            }
            loadUnreadStateThenObserve()
            establishMessagingConnection()
        } else {
            // With no contact id, no flows are observed and the screen shows only this error.
            _uiState.update { it.copy(error = "Invalid contact ID") }
        }
    }

    /**
     * Observation starts only after the unread state has been loaded or has failed. This way the
     * first combined emission already sees initialUnreadCount and firstUnreadMessageId.
     */
    private fun loadUnreadStateThenObserve() {
        viewModelScope.launch {
            try {
                // The repository returns a pair of the unread count and the first unread message
                // id, and both are stored unchanged.
                val (unreadCount, firstUnreadId) = messageRepository.getUnreadState(contactId)
                _uiState.update {
                    it.copy(
                        initialUnreadCount = unreadCount,
                        firstUnreadMessageId = firstUnreadId
                    )
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cleared view model stops this coroutine
                // instead of logging cancellation as a failure. The same pattern is used in every
                // catch block below.
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to load unread state: ${e.message}")
            }
            // This runs even when loading the unread state failed, so the chat still loads with
            // the default unread values.
            observeContactAndMessages()
        }
    }

    private fun establishMessagingConnection() {
        viewModelScope.launch {
            try {
                // A failure here is only logged. The chat keeps observing stored data, and
                // connection status comes from the contact's connected field.
                messagingConnectionManager.ensureConnection(contactId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to establish messaging connection: ${e.message}", e)
            }
        }
    }

    /** Observes the contact and its messages and keeps the UI state in sync. */
    private fun observeContactAndMessages() {
        // Loading stays true until the first combined emission, or the catch block, clears it.
        _uiState.update { it.copy(isLoading = true) }

        // combine waits until both the contact flow and the message flow have emitted once. After
        // that, a change in either one re-runs the whole block with the latest values of both.
        combine(
            contactRepository.observeContact(contactId),
            messageRepository.observeMessagesForContact(contactId),
            ::Pair
        )
            .onEach { (contact, storedMessages) ->
                val newCount = storedMessages.size
                // This is always false on the first emission. It is true only when the list has
                // grown and the last stored message is incoming. For example, going from 10 to 12
                // messages with an incoming message last counts as new, while an outgoing message
                // last does not.
                val hasNewIncomingMessage = initialLoadComplete &&
                        newCount > previousMessageCount &&
                        storedMessages.lastOrNull()?.isIncoming == true

                // After the first load, notify about FAILED messages that haven't
                // been alerted about yet.
                if (initialLoadComplete) {
                    // This scans the whole list each time, but ids already in seenFailedMessageIds
                    // are skipped, so each failure is alerted at most once.
                    val newFailures = storedMessages.filter {
                        it.status == MessageStatus.FAILED && it.id !in seenFailedMessageIds
                    }
                    if (newFailures.isNotEmpty()) {
                        seenFailedMessageIds.addAll(newFailures.map { it.id })
                        // One tooltip is shown per emission that has new failures, however many
                        // failures it has.
                        viewModelScope.launch {
                            showFailedMessageTooltip(this@ChatViewModel)
                        }
                    }
                }

                if (hasNewIncomingMessage) {
                    // Only the tail that grew is examined. For example, growth from 10 to 12
                    // checks the last two messages and keeps the incoming ones that have not been
                    // animated.
                    val newMessagesCount = newCount - previousMessageCount
                    val newIncomingMessageIds = storedMessages
                        .takeLast(newMessagesCount)
                        .filter { it.isIncoming && it.id !in animatedMessageIds }
                        .map { it.id }
                        .toSet()
                    if (newIncomingMessageIds.isNotEmpty()) {
                        // Adding the ids to decryptingMessageIds drives the decrypt animation. The
                        // screen calls onDecryptionComplete to remove them.
                        animatedMessageIds.addAll(newIncomingMessageIds)
                        _uiState.update { state ->
                            state.copy(decryptingMessageIds = state.decryptingMessageIds + newIncomingMessageIds)
                        }
                    }
                }

                // On the first load, treat existing unread incoming messages as decrypting
                // and mark them as read.
                val wasInitialLoadComplete = initialLoadComplete
                // This first-load branch runs once. It sets the baselines that the per-update
                // logic compares against, and it handles messages that were already unread when
                // the chat opened.
                if (!initialLoadComplete) {
                    initialLoadComplete = true
                    previousMessageCount = newCount
                    // Failures that already exist are marked as seen, so only failures that appear
                    // later raise the tooltip.
                    seenFailedMessageIds.addAll(
                        storedMessages.filter { it.status == MessageStatus.FAILED }.map { it.id }
                    )
                    // The newest message counts as already marked, so the at-bottom branch does
                    // not repeat the write for it on the next emission.
                    lastMarkedMessageId = storedMessages.lastOrNull()?.id

                    // Every incoming message not yet READ is animated as decrypting and marked
                    // read. This holds on open even if the list is not at the bottom.
                    val unreadIncomingMessages = storedMessages.filter {
                        it.isIncoming && it.status != MessageStatus.READ
                    }
                    if (unreadIncomingMessages.isNotEmpty()) {
                        val unreadMessageIds = unreadIncomingMessages.map { it.id }.toSet()
                        animatedMessageIds.addAll(unreadMessageIds)
                        _uiState.update { state ->
                            state.copy(decryptingMessageIds = state.decryptingMessageIds + unreadMessageIds)
                        }
                        markIncomingMessagesAsRead(unreadIncomingMessages)
                    }

                    // Record the newest message as viewed
                    storedMessages.lastOrNull()?.let { lastMsg ->
                        viewModelScope.launch {
                            try {
                                // On open, the newest message of either direction is recorded as
                                // the last one viewed.
                                contactRepository.updateLastViewedMessage(contactId, lastMsg.id)
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                Log.e(TAG, "Failed to update last viewed message: ${e.message}")
                            }
                        }
                    }

                    // Send read receipt
                    storedMessages.lastOrNull { it.isIncoming }?.let { lastIncomingMsg ->
                        readReceiptJob?.cancel()
                        // The receipt waits 500 ms and can be cancelled by a later schedule. It
                        // carries the timestamp of the newest incoming message, not its id.
                        readReceiptJob = viewModelScope.launch {
                            delay(500)
                            try {
                                messagingService.sendReadReceipt(contactId, lastIncomingMsg.timestamp)
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                Log.e(TAG, "Failed to send read receipt: ${e.message}")
                            }
                        }
                    }
                }
                // The baseline is updated on every emission, including the first, so the next
                // growth check compares against this list.
                previousMessageCount = newCount

                // If at the bottom, mark the newest message as viewed and send a read receipt
                if (isAtBottom && wasInitialLoadComplete) {
                    // This only runs when the list sits at the bottom and this is not the first
                    // emission, and only once per new newest message id.
                    storedMessages.lastOrNull()?.let { lastMsg ->
                        if (lastMsg.id != lastMarkedMessageId) {
                            lastMarkedMessageId = lastMsg.id

                            // The last-viewed write is launched on its own coroutine, so a failure
                            // is only logged and does not stop the state update below.
                            viewModelScope.launch {
                                try {
                                    contactRepository.updateLastViewedMessage(contactId, lastMsg.id)
                                } catch (e: Exception) {
                                    if (e is CancellationException) throw e
                                    Log.e(TAG, "Failed to update last viewed message: ${e.message}")
                                }
                            }

                            // Send read receipt
                            storedMessages.lastOrNull { it.isIncoming }?.let { lastIncoming ->
                                val unreadUpToNow = storedMessages.filter {
                                    // All incoming messages that are not READ are collected here,
                                    // not just the newest one, so anything missed earlier is
                                    // marked too.
                                    it.isIncoming && it.status != MessageStatus.READ
                                }
                                if (unreadUpToNow.isNotEmpty()) {
                                    markIncomingMessagesAsRead(unreadUpToNow)
                                }
                                // Cancelling the pending receipt before scheduling a new one keeps
                                // at most one receipt in flight.
                                readReceiptJob?.cancel()
                                readReceiptJob = viewModelScope.launch {
                                    delay(500)
                                    try {
                                        messagingService.sendReadReceipt(contactId, lastIncoming.timestamp)
                                    } catch (e: Exception) {
                                        if (e is CancellationException) throw e
                                        Log.e(TAG, "Failed to send read receipt: ${e.message}")
                                    }
                                }
                            }
                        }
                    }
                } else if (hasNewIncomingMessage) {
                    // When the list is scrolled up, each emission that brings new incoming
                    // messages adds one to the badge, however many messages arrived. For example,
                    // two messages in one emission add 1.
                    _uiState.update { it.copy(unreadWhileScrolledUp = it.unreadWhileScrolledUp + 1) }
                }

                // A missing contact, or a null connected flag, reads as disconnected.
                val isConnected = contact?.connected == true
                // ── Optimistic pending echo merge ─────────────────────────────────
                // Keep the pending outgoing message in the list until a new outgoing
                // message arrives from the database.
                val currentState = _uiState.value
                // The echo is the locally built copy of the text being sent. It is shown until the
                // database row for it is in the list.
                val currentPending = currentState.pendingOutgoingMessage
                // These ids come from the list currently on screen, which may include the echo
                // itself.
                val existingIds = currentState.messages.map { it.id }.toSet()
                // Any outgoing stored message whose id is not yet on screen is taken as the
                // arrival of the echoed send. For example, a new stored outgoing id "m42" that is
                // absent from the screen's ids clears the echo.
                val pendingArrivedInList = currentPending != null &&
                    storedMessages.any { it.isOutgoing && it.id !in existingIds }
                // Until the stored row arrives, the echo is appended and the list is re-sorted by
                // timestamp, so it sits in order among incoming messages.
                val messagesWithPending = if (currentPending != null && !pendingArrivedInList) {
                    (storedMessages + currentPending).sortedBy { it.timestamp }
                } else {
                    storedMessages
                }
                // ── Expiration filtering ──────────────────────────────────────────
                val nowMs = System.currentTimeMillis()
                // Filtering only happens when some message has an expiresAt. Without one, the list
                // passes through unchanged and nowMs is set to null.
                val hasExpiring = messagesWithPending.any { it.expiresAt != null }
                val visibleMessages = if (hasExpiring) {
                    // A message is dropped once its expiresAt is at or before now. A message
                    // without expiresAt is always kept.
                    messagesWithPending.filter { it.expiresAt?.let { exp -> exp > nowMs } ?: true }
                } else {
                    messagesWithPending
                }

                // ── Call availability ─────────────────────────────────────────────
                val callAvailability = contact?.let { ContactCallAvailability.from(it) }
                    ?: ContactCallAvailability(false, false)

                // All derived values are written in one update, so collectors never see messages
                // that do not match their contact and flags.
                _uiState.update {
                    it.copy(
                        contact = contact,
                        messages = visibleMessages,
                        isLoading = false,
                        error = if (contact == null) "Contact not found" else null,
                        isConnected = isConnected,
                        // Clear the echo once the real record has landed in the list.
                        pendingOutgoingMessage = if (pendingArrivedInList) null else currentPending,
                        nowMs = if (hasExpiring) nowMs else null,
                        canSendToContact = contact != null && contact.isMutuallyVerified,
                        availability = callAvailability,
                        isVerificationFailed = contact?.trustDisplayState == TrustDisplayState.FAILED
                    )
                }

                // ── Expiry ticker lifecycle ───────────────────────────────────────
                manageExpiryTicker(hasExpiring)
            }
            .catch { error ->
                if (error is CancellationException) throw error
                // After catch, this observation ends. A later change in the repositories does not
                // reach the screen unless observation is started again.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        error = error.message ?: "Failed to load chat"
                    )
                }
            }
            .launchIn(viewModelScope)
    }

    /** Starts or cancels the 1-Hz expiry ticker based on whether expiring messages exist. */
    private fun manageExpiryTicker(hasExpiring: Boolean) {
        // A second ticker is never started while one is active. The ticker stops only when an
        // emission has no expiring messages.
        if (hasExpiring) {
            if (expiryTickerJob?.isActive != true) {
                expiryTickerJob = viewModelScope.launch {
                    while (true) {
                        // Every second, expired messages are removed from the list already on
                        // screen without waiting for a database emission. nowMs is also refreshed
                        // so the screen can show countdowns.
                        delay(1000)
                        val tickNow = System.currentTimeMillis()
                        _uiState.update { state ->
                            val filtered = state.messages.filter {
                                it.expiresAt?.let { exp -> exp > tickNow } ?: true
                            }
                            state.copy(nowMs = tickNow, messages = filtered)
                        }
                    }
                }
            }
        } else if (expiryTickerJob?.isActive == true) {
            expiryTickerJob?.cancel()
            expiryTickerJob = null
        }
    }

    /**
     * The draft text is kept in the UI state so that a failed send can put it back.
     */
    fun onMessageTextChanged(text: String) {
        _uiState.update { it.copy(messageText = text) }
    }

    /**
     * Sending is refused for blank text, a missing contact id, or a contact that is not mutually
     * verified.
     */
    fun onSendMessage() {
        val text = _uiState.value.messageText.trim()
        if (text.isEmpty() || contactId.isEmpty()) return

        // Block sending when the contact is not mutually verified.
        if (!guardSendPermitted()) return

        // The input is cleared before the send begins. The catch block restores the trimmed text
        // if sending throws.
        _uiState.update { it.copy(messageText = "", isSending = true) }
        viewModelScope.launch {
            try {
                buildOptimisticMessageAndSend(text)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (BuildConfig.DEBUG) Log.e(TAG, "Failed to send message: ${e.message}", e)
                // A thrown send removes the echo and puts the text back in the input, so the user
                // can try again.
                _uiState.update {
                    it.copy(error = "Failed to send message", messageText = text, pendingOutgoingMessage = null)
                }
            } finally {
                // isSending is reset whether the send succeeded, failed or was cancelled.
                _uiState.update { it.copy(isSending = false) }
            }
        }
    }

    /**
     * Shows an optimistic pending message, then sends the text through [MessagingService].
     * The pending message is cleared once the stored record shows up in the message flow.
     */
    private suspend fun buildOptimisticMessageAndSend(text: String) {
        // The contact is read fresh for its expiration settings, because the observed state could
        // lag behind.
        val contact = contactRepository.getContact(contactId)
        // first() takes the current preferences once instead of staying subscribed.
        val prefs = userPreferencesRepository.userPreferences.first()
        // Per-contact expiration override, falling back to the global default.
        val (resolvedMode, resolvedSeconds) = ExpirationMode.resolveForContact(
            contactExpirationMode = contact?.expirationMode,
            contactExpirationDuration = contact?.expirationDurationSeconds,
            globalExpirationMode = prefs.messageExpirationMode,
            globalExpirationDuration = prefs.messageExpirationDuration
        )
        // The resolved duration is in seconds and is converted to milliseconds. For example, 30
        // seconds gives 30000 ms.
        val resolvedTtlMs = (1000 * resolvedSeconds).toLong()
        val nowMs = System.currentTimeMillis()
        // The "pending-" id with the current time cannot match any stored id, so the merge in the
        // combined flow can tell the echo apart from real rows.
        val echo = ChatMessage(
            id = "pending-$nowMs",
            contactId = contactId,
            content = text,
            direction = MessageDirection.OUTGOING,
            status = MessageStatus.SENDING,
            type = MessageType.TEXT,
            timestamp = nowMs,
            expirationMode = resolvedMode,
            expiresAt = ExpirationMode.computeExpiresAt(resolvedMode, resolvedTtlMs, nowMs),
            totalDurationMs = resolvedTtlMs.takeIf { resolvedMode != null }
        )
        // The echo is published before sendMessage suspends, so the text appears immediately.
        _uiState.update { it.copy(pendingOutgoingMessage = echo) }
        messagingService.sendMessage(contactId, text)
    }

    /**
     * These attachment menu actions go straight to the coordinator without the verification check.
     * Only the send paths below are gated.
     */
    fun onAttachFile() = attachments.onAttachFile()
    fun onDismissAttachmentMenu() = attachments.onDismissAttachmentMenu()
    fun onCameraSelected() = attachments.onCameraSelected()
    fun onPhotosSelected() = attachments.onPhotosSelected()
    fun onDocumentsSelected() = attachments.onDocumentsSelected()
    fun onVoiceSelected() = attachments.onVoiceSelected()
    fun onDismissVoiceRecorder() = attachments.onDismissVoiceRecorder()

    /**
     * cameraTempFile is passed through unchanged when the image came from the camera.
     */
    fun sendAttachment(uri: Uri, cameraTempFile: File? = null) {
        // Block outbound attachments if the contact is not verified.
        if (!guardSendPermitted()) return
        attachments.sendAttachmentDirect(uri, cameraTempFile)
    }

    fun sendFileAtUri(uri: Uri) {
        // Block file attachments if the contact is not verified.
        if (!guardSendPermitted()) return
        attachments.sendFileAtUri(uri)
    }

    /**
     * This cancels whatever transfer the coordinator treats as current. cancelTransferById targets
     * a single file.
     */
    fun cancelTransfer() = attachments.cancelTransfer()

    /**
     * Returns true if outbound messages and attachments are permitted for the current
     * contact; otherwise shows a snackbar and returns false.
     */
    private fun guardSendPermitted(): Boolean {
        // This reads the flag that the combined flow sets from the contact's mutual verification.
        // A contact that is null or not yet loaded reads as not permitted.
        if (_uiState.value.canSendToContact) return true
        Log.w(TAG, "[GATE-P4-SEND] send blocked: contact not mutually verified")
        _uiState.update {
            // The localized string is resolved through the Application, so the message does not
            // depend on a context that the view model keeps.
            it.copy(snackbarMessage = application.getString(R.string.send_unavailable_unverified))
        }
        return false
    }

    /**
     * Cancels a specific in-flight or queued file transfer by file ID.
     */
    fun cancelTransferById(fileId: String) {
        // The tracker is told to cancel first, and then the coordinator cancels the file if it is
        // its own active transfer.
        activeTransferTracker.cancelTransfer(fileId)
        attachments.cancelTransferIfActive(fileId)
    }

    fun openFile(localPath: String, knownMimeType: String? = null) {
        viewModelScope.launch {
            // The request is emitted from a coroutine because emitting on fileOpenRequest can
            // suspend until collectors take it.
            emitOpenFileRequest(localPath, knownMimeType)
        }
    }

    fun onDecryptionComplete(messageId: String) {
        // Removing the id lets the same message be animated again if it ever re-enters the
        // new-message path.
        animatedMessageIds.remove(messageId)
        _uiState.update { state ->
            state.copy(decryptingMessageIds = state.decryptingMessageIds - messageId)
        }
    }

    /**
     * Retry a FAILED outgoing message.
     * Delegates entirely to MessagingService.retryFailedMessage().
     *
     * Guard clauses:
     *  - Only fires for FAILED messages.
     *  - Per-messageId 2 s rate limit.
     */
    fun onRetryMessage(message: ChatMessage) {
        if (message.status != MessageStatus.FAILED) return

        // ── Rate-limit: drop if this messageId was retried within the last 2 s ────
        val nowMs = System.currentTimeMillis()
        // compute runs atomically for this id. It keeps the old time if the last accepted retry
        // was under 2 s ago and otherwise stores now. For example, a retry at 1000 is accepted,
        // one at 2500 keeps 1000 and is dropped, and one at 3200 is accepted.
        val written = lastRetryAtMs.compute(message.id) { _, lastAt ->
            if (lastAt != null && nowMs - lastAt < retryRateLimitMs) lastAt else nowMs
        }
        // Only a call that just wrote its own nowMs goes on to retry.
        if (written == null || written != nowMs) return

        viewModelScope.launch {
            try {
                messagingService.retryFailedMessage(messageId = message.id, contactId = contactId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Only the error text is shown. The message's status is left to the service and
                // the observed flow.
                _uiState.update { it.copy(error = "Failed to retry message") }
            }
        }
    }

    /**
     * Delete a FAILED outgoing message.
     * Delegates to MessagingService.deleteFailedMessage().
     */
    fun onDeleteFailedMessage(message: ChatMessage) {
        // Messages that are not FAILED are ignored, so a delete from the screen cannot remove sent
        // or received messages.
        if (message.status != MessageStatus.FAILED) return
        viewModelScope.launch {
            try {
                messagingService.deleteFailedMessage(messageId = message.id, contactId = contactId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(error = "Failed to delete message") }
            }
        }
    }

    fun onScrolledToBottom() {
        // Returning early here means the unread counters are only reset on the move from
        // scrolled-up to bottom.
        if (isAtBottom) return // Already tracking being at the bottom; skip the no-op update

        isAtBottom = true
        val currentState = _uiState.value
        // This uses the list already on screen, which may include the echo or may lack messages
        // that are newer than the last emission.
        val lastMessage = currentState.messages.lastOrNull()
        var messageIdToMark: String? = null

        if (lastMessage != null && lastMessage.id != lastMarkedMessageId) {
            lastMarkedMessageId = lastMessage.id
            messageIdToMark = lastMessage.id
        }

        // Reaching the bottom clears every unread indicator, whether or not a message needs
        // marking.
        _uiState.update {
            it.copy(
                firstUnreadMessageId = null,
                initialUnreadCount = 0,
                unreadWhileScrolledUp = 0
            )
        }

        // Marking and read receipts only happen when the newest visible message changed since it
        // was last marked.
        if (messageIdToMark != null) {
            // The value is copied into a val so the launched coroutine captures a non-null id.
            val msgId: String = messageIdToMark
            viewModelScope.launch {
                try {
                    contactRepository.updateLastViewedMessage(contactId, msgId)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Failed to update last viewed message: ${e.message}")
                }
            }

            // The receipt carries the timestamp of the newest incoming message on screen, with the
            // same 500 ms debounce as the combined flow.
            val lastIncomingMessage = currentState.messages.lastOrNull { it.isIncoming }
            if (lastIncomingMessage != null) {
                val unreadUpToNow = currentState.messages.filter {
                    it.isIncoming && it.status != MessageStatus.READ
                }
                if (unreadUpToNow.isNotEmpty()) {
                    markIncomingMessagesAsRead(unreadUpToNow)
                }
                readReceiptJob?.cancel()
                readReceiptJob = viewModelScope.launch {
                    delay(500)
                    try {
                        messagingService.sendReadReceipt(contactId, lastIncomingMessage.timestamp)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        Log.e(TAG, "Failed to send read receipt: ${e.message}")
                    }
                }
            }
        }
    }

    fun onScrolledAwayFromBottom() {
        if (!isAtBottom) return // Already tracking being away from bottom; skip the no-op update

        // Only the flag changes. The unread counters start growing on the next emission that
        // brings new incoming messages.
        isAtBottom = false
    }

    fun onErrorDismissed() {
        _uiState.update { it.copy(error = null) }
    }

    fun onSnackbarDismissed() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    /**
     * Shows a snackbar explaining that calling is unavailable, using the localized string.
     */
    fun onCallUnavailable() {
        _uiState.update {
            it.copy(snackbarMessage = application.getString(R.string.call_unavailable_offline))
        }
    }

    /**
     * Messages are split into two groups. Ordinary messages are marked read in one repository call
     * with a shared read time, while burn-on-read messages go to a separate job that is tracked
     * for cancellation.
     */
    private fun markIncomingMessagesAsRead(messages: List<ChatMessage>) {
        if (messages.isEmpty()) return
        val (borMessages, nonBorMessages) = messages.partition {
            // The split is by each message's own expiration mode, not by the contact's settings.
            it.expirationMode == ExpirationMode.BURN_ON_READ
        }

        if (nonBorMessages.isNotEmpty()) {
            // All ordinary messages in one batch get the same readAt value.
            val readAt = System.currentTimeMillis()
            val ids = nonBorMessages.map { it.id }
            viewModelScope.launch {
                try {
                    messageRepository.markMessagesAsRead(ids, readAt)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e(TAG, "Failed to mark messages as read: ${e.message}")
                }
            }
        }

        if (borMessages.isNotEmpty()) {
            // Finished jobs are pruned before a new one is added, so the list holds only jobs that
            // may still be running.
            burnOnReadJobs.removeAll { !it.isActive }
            val job = viewModelScope.launch {
                // The view model is passed in so the helper works with this instance's state and
                // scope.
                markIncomingMessagesAsReadJob(borMessages, this@ChatViewModel)
            }
            burnOnReadJobs.add(job)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Burn-on-read jobs are cancelled explicitly and the list is cleared.
        burnOnReadJobs.forEach { it.cancel() }
        burnOnReadJobs.clear()
        // closeChat runs last and is paired with the openChat launched in init. It is called even
        // when contactId was blank.
        chatSessionCoordinator.closeChat(contactId)
    }
}
