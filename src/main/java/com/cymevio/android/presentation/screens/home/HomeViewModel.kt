package com.cymevio.android.presentation.screens.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.TrustDisplayState
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.MessageExpirationProvider
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.NetworkHealthProvider
import com.cymevio.android.domain.repository.PeerPresenceRepository
import com.cymevio.android.domain.repository.SignalingStateProvider
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.usecase.AddContactResult
import com.cymevio.android.domain.usecase.AddContactUseCase
import com.cymevio.android.domain.usecase.ResetContactCodeOutcome
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase
import com.cymevio.android.presentation.screens.contacts.EditCodeSheetState
import com.cymevio.android.presentation.screens.contacts.toSnackbarMessage
import com.cymevio.android.presentation.state.IdentityRotationToast
import com.cymevio.android.presentation.state.IdentityRotationToastSource
import com.cymevio.android.util.InstanceCode
import com.cymevio.android.util.NetworkStatusProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val userRepository: UserRepository,
    private val signalingStateProvider: SignalingStateProvider,
    private val peerPresenceRepository: PeerPresenceRepository,
    private val networkStatusProvider: NetworkStatusProvider,
    private val networkHealthProvider: NetworkHealthProvider,
    private val addContactUseCase: AddContactUseCase,
    internal val resetContactCodeUseCase: ResetContactCodeUseCase,
    private val identityRotationToastSource: IdentityRotationToastSource,
    private val codeRotationProvider: CodeRotationProvider,
    private val messageExpirationProvider: MessageExpirationProvider
) : ViewModel() {

    companion object {
        private const val TAG = "HomeViewModel"
        /**
         * At most 4 undelivered messages are held. A fifth drops the oldest and tryEmit never
         * suspends. With replay 0, a message emitted while nothing collects is lost.
         */
        private const val SNACKBAR_BUFFER_CAPACITY = 4
    }

    /**
     * Cancellable handle for the contacts observer.
     *
     * A previous observer chain is cancelled before a new one is started.
     */
    private var loadDataJob: Job? = null

    val identityRotationToasts: SharedFlow<IdentityRotationToast> = identityRotationToastSource.toastEvents

    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // One-shot, already formatted Snackbar messages.
    internal val _snackbarEvents = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = SNACKBAR_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()

    /**
     * Expiration date of the active code, for the HomeScreen countdown display.
     * Must be declared before init block (property initialization order).
     */
    val codeExpirationDate = codeRotationProvider.expirationDate

    /**
     * Each observer launches its own coroutine in viewModelScope. The order only decides which
     * starts first, and all run until the ViewModel is cleared.
     */
    init {
        loadData()
        observeConnectionState()
        observeNetworkStatus()
        observeNetworkHealth()
        observeCodeRotation()
    }

    /**
     * Observe code rotation events.
     */
    private fun observeCodeRotation() {
        viewModelScope.launch {
            codeRotationProvider.lastEvent.collect { event ->
                _uiState.update { it.copy(lastRotationEvent = event) }
            }
        }
    }

    /**
     * Build the share payload for the current user's identity.
     *
     * Emits [HomeUiState.shareText]. No-op when [currentUser] hasn't loaded yet.
     */
    fun onShareCode() {
        // Does nothing until the current user has loaded.
        val me = _uiState.value.currentUser ?: return
        val text = me.userHash
        // shareText must be cleared with clearShareText after use. Otherwise a repeat tap sets an
        // equal value, StateFlow does not emit it, and the chooser is not shown again.
        _uiState.update { it.copy(shareText = "Add me on PRVC: $text") }
    }

    /**
     * Clear one-shot share state after the chooser has been launched.
     */
    fun clearShareText() {
        _uiState.update { it.copy(shareText = null) }
    }

    /**
     * Forwards manual refresh intent to [CodeRotationProvider].
     */
    fun onRefreshCode() {
        codeRotationProvider.rotateForReset()
    }

    /**
     * Observe WebRTC peer connection state and map to [ConnectionStatus] for the UI.
     */
    private fun observeConnectionState() {
        viewModelScope.launch {
            signalingStateProvider.connectionState.collect { state ->
                _uiState.update { it.copy(connectionStatus = mapConnectionStateToStatus(state)) }
            }
        }
    }

    private fun mapConnectionStateToStatus(state: ConnectionState): ConnectionStatus {
        // This when is exhaustive over ConnectionState, so a new enum member fails to compile here
        // until it is mapped.
        return when (state) {
            ConnectionState.CONNECTED -> ConnectionStatus.CONNECTED
            ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> ConnectionStatus.CONNECTING
            ConnectionState.DISCONNECTED, ConnectionState.FAILED -> ConnectionStatus.DISCONNECTED
        }
    }

    /**
     * Observe the network health signal from [NetworkHealthProvider].
     */
    private fun observeNetworkHealth() {
        viewModelScope.launch {
            networkHealthProvider.isHealthy.collect { healthy ->
                _uiState.update { it.copy(isDiscoveryHealthy = healthy) }
            }
        }
    }

    /**
     * Observe network status and update UI when connectivity changes.
     */
    private fun observeNetworkStatus() {
        viewModelScope.launch {
            networkStatusProvider.networkInfo.collect { info ->
                _uiState.update { it.copy(networkStatus = info.displayString) }
            }
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun loadData() {
        // Cancelling first keeps two chains from writing contacts into the state at once.
        loadDataJob?.cancel()
        loadDataJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // combine emits only after contacts, current user and the query have each emitted
            // once, so isLoading stays true until then. A query change re-filters the latest
            // contacts without re-reading them. Each contact's last-message flow emits again
            // whenever the messages table changes, so the unread counts are read again as
            // messages arrive and chats are read.
            contactRepository.observeAllContacts()
                .flatMapLatest { all ->
                    combine(all.map { messageRepository.observeLastMessage(it.id) }) { all }.onEmpty { emit(all) }
                }
                .map { all ->
                    val unread = messageRepository.getAllUnreadCounts()
                    // Pinned contacts come first; the sort is stable, so each part keeps alias order.
                    all.sortedByDescending { it.isPinned }.map { ContactWithLastMessage(it, unread[it.id] ?: 0) }
                }
                .combine(userRepository.observeCurrentUser()) { contacts, user -> contacts to user }
                .combine(_searchQuery) { (contacts, user), query ->
                    // Filter by alias when a search query is set; null means no search
                    val filtered = if (query.isBlank()) null else contacts.filter {
                        it.contact.alias?.contains(query, ignoreCase = true) == true
                    }
                    Triple(contacts, filtered, user)
                }
                .catch { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } }
                .collect { (contacts, filtered, user) ->
                    _uiState.update { it.copy(contacts = contacts, filteredContacts = filtered, currentUser = user, isLoading = false) }
                }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
    }

    fun onClearSearch() {
        _searchQuery.value = ""
    }

    /**
     * Handle contact tap. Currently a no-op.
     */
    fun onContactClick(@Suppress("UNUSED_PARAMETER") contactId: String) {
    }

    fun onAddContactClick() {
        // Intentionally empty
    }

    fun onSettingsClick() {
        // Intentionally empty
    }

    fun onRefresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            try {
                peerPresenceRepository.refreshContactStatuses()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error refreshing contact statuses: ${e.message}")
            }
            // Reached after both success and logged failure, so the refresh indicator always stops
            // unless the scope is cancelled.
            _uiState.update { it.copy(isRefreshing = false) }
        }
    }

    fun onDeleteContact(contactId: String) {
        viewModelScope.launch {
            try {
                contactRepository.deleteContact(contactId)
            } catch (e: Exception) {
                // catch (Exception) also catches CancellationException, so it is rethrown before
                // being shown as an error.
                if (e is CancellationException) throw e
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun onTogglePin(contactId: String) {
        viewModelScope.launch {
            try {
                contactRepository.togglePinned(contactId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun onToggleMute(contactId: String) {
        viewModelScope.launch {
            try {
                contactRepository.toggleMuted(contactId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun onOpenEditCodeSheet(contactId: String, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // If the contact no longer exists, the sheet silently does not open.
            val contact = contactRepository.getContact(contactId) ?: return@launch
            // Always force a refresh when the trust state is FAILED.
            val effectiveForceRefresh = forceRefresh ||
                contact.trustDisplayState == TrustDisplayState.FAILED
            _uiState.update {
                it.copy(
                    editCodeSheet = EditCodeSheetState(
                        contactId = contact.id,
                        alias = contact.alias.orEmpty(),
                        currentCode = contact.code.orEmpty(),
                        codeEditable = contact.code?.length == InstanceCode.LENGTH,
                        forceRefresh = effectiveForceRefresh,
                    ),
                )
            }
        }
    }

    fun onDismissEditCodeSheet() {
        _uiState.update { it.copy(editCodeSheet = null) }
    }

    fun onSaveEditCodeSheet(newAlias: String, newCode: String) {
        // The sheet state is read before launching, and the sheet stays open while the use case
        // runs. It is cleared afterwards whatever the outcome.
        val current = _uiState.value.editCodeSheet ?: return
        viewModelScope.launch { saveEditCodeSheet(newAlias, current, newCode) }
    }

    internal fun emitEditCodeSnackbar(outcome: ResetContactCodeOutcome) {
        _snackbarEvents.tryEmit(outcome.toSnackbarMessage())
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // --- Selection mode ---

    fun onToggleSelectionMode() {
        _uiState.update {
            // Entering selection mode ends long-press mode but keeps the current selection.
            // Leaving selection mode clears it.
            if (!it.isSelectionMode) {
                it.copy(isSelectionMode = true, isLongPressMode = false)
            } else {
                it.copy(isSelectionMode = false, selectedContactIds = emptySet())
            }
        }
    }

    fun onToggleContactSelection(contactId: String) {
        _uiState.update {
            val newSet = if (contactId in it.selectedContactIds) {
                it.selectedContactIds - contactId
            } else {
                it.selectedContactIds + contactId
            }
            it.copy(selectedContactIds = newSet)
        }
    }

    fun onDeleteSelectedContacts() {
        // Clearing selection in the same atomic step that reads it means a repeated tap sees an
        // empty set and deletes nothing twice.
        val selectedIds = _uiState.getAndUpdate {
            it.copy(isSelectionMode = false, selectedContactIds = emptySet())
        }.selectedContactIds.toList()

        if (selectedIds.isEmpty()) return

        viewModelScope.launch {
            try {
                contactRepository.deleteContacts(selectedIds)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "Failed to delete selected contacts: ${e.message}")
                // A fixed message is shown here instead of e.message, and the details go only to
                // the log.
                _uiState.update { it.copy(errorMessage = "Failed to delete contacts") }
            }
        }
    }

    // --- Long-press mode ---

    fun onEnterLongPressMode(contactId: String) {
        _uiState.update {
            // Long-press starts with exactly the pressed contact selected and turns selection mode
            // off, so the two modes never both hold.
            it.copy(
                isLongPressMode = true,
                isSelectionMode = false,
                selectedContactIds = setOf(contactId)
            )
        }
    }

    fun onExitLongPressMode() {
        _uiState.update {
            it.copy(isLongPressMode = false, selectedContactIds = emptySet())
        }
    }

    fun onLongPressToggleContact(contactId: String) {
        _uiState.update {
            val newSet = if (contactId in it.selectedContactIds) {
                it.selectedContactIds - contactId
            } else {
                it.selectedContactIds + contactId
            }
            // Auto-exit long-press mode when no contacts remain selected
            if (newSet.isEmpty()) {
                it.copy(isLongPressMode = false, selectedContactIds = emptySet())
            } else {
                it.copy(selectedContactIds = newSet)
            }
        }
    }

    fun onPinSelectedContacts() {
        val selectedIds = _uiState.getAndUpdate {
            it.copy(isLongPressMode = false, selectedContactIds = emptySet())
        }.selectedContactIds.toList()

        if (selectedIds.isEmpty()) return

        viewModelScope.launch {
            // Pins are toggled, not set, so an already pinned contact in the selection becomes
            // unpinned. A failing contact is counted and the rest still run.
            pinSelectedContacts(selectedIds)
        }
    }

    fun onMuteSelectedContacts() {
        val selectedIds = _uiState.getAndUpdate {
            it.copy(isLongPressMode = false, selectedContactIds = emptySet())
        }.selectedContactIds.toList()

        if (selectedIds.isEmpty()) return

        viewModelScope.launch {
            try {
                // Mute is toggled per contact, not set. If one call throws, the rest are skipped
                // and earlier toggles stay applied.
                selectedIds.forEach { contactRepository.toggleMuted(it) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun onDeleteSelectedLongPress() {
        val selectedIds = _uiState.getAndUpdate {
            it.copy(isLongPressMode = false, selectedContactIds = emptySet())
        }.selectedContactIds.toList()

        if (selectedIds.isEmpty()) return

        viewModelScope.launch {
            try {
                contactRepository.deleteContacts(selectedIds)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = "Failed to delete contacts") }
            }
        }
    }

    /**
     * Update the inline form's display name and clear any transient error banner.
     */
    fun onNewContactNameChanged(name: String) {
        // Typing clears the inline error so a stale message does not sit beside corrected input.
        _uiState.update { it.copy(newContactName = name, inlineError = null) }
    }

    /**
     * Update the inline form's code input.
     *
     * Delegates to [AddContactUseCase.sanitizeInput] to strip invalid characters
     * in real time.
     */
    fun onNewContactCodeChanged(code: String) {
        // Only sanitized text is stored, so the field and the submitted code always match what the
        // use case accepts.
        val sanitized = addContactUseCase.sanitizeInput(code)
        _uiState.update { it.copy(newContactCode = sanitized, inlineError = null) }
    }

    /**
     * Clear both inline-form fields and any error banner in one action.
     */
    fun onClearInlineForm() {
        _uiState.update {
            it.copy(
                newContactName = "",
                newContactCode = "",
                inlineError = null,
            )
        }
    }

    /**
     * Submit the inline contact form via [AddContactUseCase].
     *
     * Success: clears both fields.
     *
     * Failure paths surface a transient [HomeUiState.inlineError] message rather
     * than [HomeUiState.errorMessage].
     */
    fun onSubmitInlineContact() {
        // getAndUpdate sets isAddingContact and returns the prior state in one atomic step. Only
        // the call that finds it false goes on, so a double tap sends one request. Name and code
        // are taken from this snapshot, so edits made after the tap are not submitted.
        val snapshot = _uiState.getAndUpdate {
            if (it.isAddingContact) it else it.copy(isAddingContact = true, inlineError = null)
        }
        // If already in-flight (double-tap), bail out without triggering a second submit.
        if (snapshot.isAddingContact) return
        val name = snapshot.newContactName
        val code = snapshot.newContactCode

        // Every exit from this coroutine except cancellation must set isAddingContact back to
        // false. Otherwise every later submit returns early at the guard above.
        viewModelScope.launch {
            try {
                val currentUser = userRepository.getCurrentUser()
                if (currentUser == null) {
                    // The user is read fresh from the repository here, not from
                    // uiState.currentUser, which may not have loaded yet.
                    _uiState.update { it.copy(isAddingContact = false, inlineError = "Not logged in") }
                    return@launch
                }

                when (val result = addContactUseCase.execute(
                    code,
                    name,
                    currentUser.userCode,
                    currentUser.userHash
                )) {
                    is AddContactResult.Success -> {
                        // Only clear on success so failures keep the user's input for correction.
                        _uiState.update {
                            it.copy(newContactName = "", newContactCode = "", isAddingContact = false)
                        }
                    }
                    is AddContactResult.AlreadyExists -> {
                        _uiState.update {
                            it.copy(
                                inlineError = "Contact already exists as \"${result.existingAlias}\"",
                                isAddingContact = false,
                            )
                        }
                    }
                    is AddContactResult.Error -> {
                        _uiState.update {
                            it.copy(inlineError = result.message, isAddingContact = false)
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error adding contact: ${e.message}")
                _uiState.update {
                    it.copy(inlineError = "Failed to add contact", isAddingContact = false)
                }
            }
        }
    }

    fun onMarkSelectedAsRead() {
        // Selection is cleared and selection mode left atomically, and the prior state is kept. A
        // second tap finds nothing selected and falls through to the unread fallback below.
        val snapshot = _uiState.getAndUpdate {
            it.copy(isSelectionMode = false, selectedContactIds = emptySet())
        }
        val selectedIds = snapshot.selectedContactIds.toList()
        // When no contacts are selected, fall back to every contact with unread messages
        val targetIds = if (selectedIds.isEmpty()) {
            // snapshot.displayContacts is the search-filtered list while a search is active, so the
            // fallback only marks unread contacts that currently match the query. Example: with
            // query "an", only matching contacts with unreadCount above 0 are marked.
            snapshot.displayContacts.filter { it.unreadCount > 0 }.map { it.contact.id }
        } else {
            selectedIds
        }
        if (targetIds.isEmpty()) return

        viewModelScope.launch {
            try {
                messageRepository.markAllAsReadForContacts(targetIds)
                // Trigger Burn-on-Read for disappearing messages
                messageExpirationProvider.triggerBurnOnReadForContacts(targetIds)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark as read: ${e.message}")
                _uiState.update { it.copy(errorMessage = "Failed to mark as read") }
            }
        }
    }
}
