/*
 * Backs a chat info screen for one contact, whose id comes from saved navigation state, and
 * publishes everything the screen draws as one immutable state in a StateFlow. The contact row
 * arrives through a repository flow. The shared-file list is loaded on demand and reloaded after
 * each file deletion. All list reloads and file or history deletions run under a single mutex, so
 * their disk, database and state steps never interleave. User actions change state with
 * copy-on-update, start repository writes in viewModelScope and log failures instead of throwing.
 * A one-shot channel tells the screen when the contact is gone.
 */
package com.cymevio.android.presentation.screens.chatinfo

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.model.ExpirationMode
import com.cymevio.android.domain.model.FileItem
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.presentation.components.SharedMediaTab
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ViewModel for the Chat Info screen.
 * Manages contact settings, shared media,
 * expiration, mute/pin, and destructive actions.
 */
@HiltViewModel
class ChatInfoViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val fileStorageRepository: FileStorageRepository,
    private val fileTransferRepository: FileTransferRepository,
    private val toggleContactTrust: ToggleContactTrustUseCase,
) : ViewModel() {

    /**
     * Holds the pending timer that hides the copy message, so a newer copy can cancel it and
     * restart the two-second window.
     */
    private var clearSnackbarJob: Job? = null

    /**
     * Read once at construction; a missing key makes creation fail, so every method below can use
     * the id without checking it.
     */
    private val contactId: String = savedStateHandle.get<String>("contactId")
        ?: throw IllegalArgumentException("ChatInfoViewModel requires a non-null contactId")

    /**
     * Every change goes through update, a compare-and-set loop, so the lambdas passed to it may
     * run more than once and must not have side effects beyond their result.
     */
    private val _uiState = MutableStateFlow(ChatInfoUiState())
    val uiState: StateFlow<ChatInfoUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets send return without suspending while no collector is attached and
     * the buffer has room; receiveAsFlow hands each event to one collector only once.
     */
    private val _events = Channel<ChatInfoEvent>(Channel.BUFFERED)
    val events: Flow<ChatInfoEvent> = _events.receiveAsFlow()

    /** Serializes file operations to prevent concurrent refreshes and selection/refresh races. */
    private val fileOpMutex = Mutex()

    /**
     * Both calls only launch coroutines, so construction returns before the contact or the file
     * list has loaded.
     */
    init {
        observeContact()
        refreshSharedMedia()
    }

    private fun observeContact() {
        // The catch only logs, and the flow then completes, so contact updates stop for the rest
        // of this ViewModel's life.
        contactRepository.observeContact(contactId)
            .onEach { contact ->
                _uiState.update { it.copy(contact = contact) }
            }
            .catch { e -> Log.e(TAG, "Failed to observe contact: ${e.message}") }
            .launchIn(viewModelScope)
    }

    /** Refresh shared files list from DB. */
    fun refreshSharedMedia() {
        viewModelScope.launch {
            // Taking the lock means this write of sharedFiles cannot land halfway through a
            // delete's disk, database and refresh sequence.
            fileOpMutex.withLock {
                try {
                    val sharedFiles = messageRepository.getSharedFilesForContact(contactId)
                    _uiState.update { it.copy(sharedFiles = sharedFiles) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so clearing the ViewModel still stops the
                    // coroutine; the generic catch below would otherwise swallow it. The same
                    // pattern repeats in the methods below.
                    throw e
                } catch (e: Exception) {
                    // On failure sharedFiles keeps its previous value.
                    Log.e(TAG, "Failed to load shared media: ${e.message}")
                }
            }
        }
    }

    /**
     * Select a media tab and clear any active multi-selection.
     * Note: does NOT reload the file list; `filteredFiles` stays as it is.
     */
    fun selectMediaTab(tab: SharedMediaTab) {
        // Building a fresh MediaSelectionState resets selection mode and selected paths along with
        // the tab change.
        _uiState.update {
            it.copy(mediaSelection = MediaSelectionState(selectedTab = tab))
        }
    }

    /** Enter or exit media multi-selection mode. */
    fun toggleSelectionMode() {
        _uiState.update {
            it.copy(
                mediaSelection = it.mediaSelection.let { sel ->
                    if (sel.isSelectionMode) {
                        // Example: selection mode on with paths {a, b} on tab T becomes selection
                        // mode off, no paths, still on tab T.
                        MediaSelectionState(selectedTab = sel.selectedTab) // exit mode + clear
                    } else {
                        sel.copy(isSelectionMode = true) // enter mode, keep tab
                    }
                }
            )
        }
    }

    /** Toggle a file path in the media selection set. */
    fun toggleFileSelection(filePath: String) {
        // Works on a copy of the set, so the previous state object is never mutated. Example: {a,
        // b} toggled with b gives {a}, and toggled with c gives {a, b, c}.
        _uiState.update {
            val sel = it.mediaSelection
            val newPaths = sel.selectedFilePaths.toMutableSet()
            if (filePath in newPaths) newPaths.remove(filePath) else newPaths.add(filePath)
            it.copy(mediaSelection = sel.copy(selectedFilePaths = newPaths))
        }
    }

    /** Delete selected files from disk and their file messages from the DB. */
    fun deleteSelectedFiles() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    // State is read inside the lock, and selected paths are matched only against
                    // filteredFiles; a selected path with no entry there is ignored.
                    val selections = _uiState.value.let { state ->
                        val paths = state.mediaSelection.selectedFilePaths
                        state.filteredFiles.filter { it.path in paths }
                    }
                    // With nothing matched, the method returns without touching disk, database or
                    // state, and the selection stays as it is.
                    if (selections.isEmpty()) return@withLock

                    // 1. Delete files from disk
                    fileStorageRepository.deleteTransferFilesAtPaths(selections.map { it.path })

                    // 2. Delete file messages in DB
                    val messageIds = selections.mapNotNull { it.messageId }
                    // Items with a null messageId only have their file removed from disk.
                    if (messageIds.isNotEmpty()) {
                        messageRepository.deleteFileMessagesByIds(messageIds)
                    }

                    // 3. Refresh file list and clear selection (read stored tab inside lock)
                    val refreshedFiles = messageRepository.getSharedFilesForContact(contactId)
                    // The tab survives, but selection mode and selected paths are reset, because
                    // the deleted paths no longer exist.
                    _uiState.update {
                        it.copy(
                            sharedFiles = refreshedFiles,
                            mediaSelection = MediaSelectionState(selectedTab = it.mediaSelection.selectedTab)
                        )
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete selected files: ${e.message}")
                }
            }
        }
    }

    /** Delete a single file: disk + DB + state update. */
    fun deleteSingleFile(file: FileItem) {
        // Unlike the bulk delete, this leaves mediaSelection untouched, so the file's path can
        // remain in selectedFilePaths.
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    fileStorageRepository.deleteTransferFilesAtPaths(listOf(file.path))
                    file.messageId?.let { messageRepository.deleteFileMessagesByIds(listOf(it)) }
                    val refreshedFiles = messageRepository.getSharedFilesForContact(contactId)
                    _uiState.update { it.copy(sharedFiles = refreshedFiles) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete file: ${e.message}")
                }
            }
        }
    }

    // ── Alias Editing ──

    /** Begin alias editing, pre-filling with current alias. */
    fun startAliasEdit() {
        // Starts from an empty string when there is no contact yet or it has no alias.
        _uiState.update { it.copy(aliasEdit = AliasEditState(isEditing = true, text = it.contact?.alias ?: "")) }
    }

    /**
     * Sanitize user text: strip control characters, limit to MAX_ALIAS_LENGTH.
     * Whitespace is preserved to allow typing spaces; trimming happens on save.
     */
    fun updateEditingAlias(text: String) {
        // Control characters are removed before the length cut, so they never use up the limit.
        // Example: "Bob\n" becomes "Bob", and 60 printable characters become the first 50.
        val sanitized = text
            .filter { !it.isISOControl() }
            .take(MAX_ALIAS_LENGTH)
        _uiState.update { it.copy(aliasEdit = it.aliasEdit.copy(text = sanitized)) }
    }

    /**
     * Trim whitespace, check for blank, and persist non-blank alias.
     * Blank after trim → cancel edit without saving.
     * Persisted value is trimmed to avoid storing leading/trailing whitespace.
     */
    fun saveAlias() {
        // Set inside the update lambda; if the lambda is retried, the last run is the one whose
        // state was committed, so trimmed matches it.
        var trimmed = ""
        _uiState.update { state ->
            trimmed = state.aliasEdit.text.trim().take(MAX_ALIAS_LENGTH)
            // A blank alias closes the editor here. A non-blank one leaves the editor open until
            // the write succeeds; if it fails, the editor stays open with the text.
            if (trimmed.isBlank()) {
                state.copy(aliasEdit = AliasEditState())
            } else {
                state
            }
        }
        // Blank input never reaches the repository.
        if (trimmed.isBlank()) return
        viewModelScope.launch {
            try {
                contactRepository.updateAlias(contactId, trimmed)
                // Closes the editor only after the write succeeded.
                _uiState.update { it.copy(aliasEdit = AliasEditState()) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to save alias: ${e.message}")
            }
        }
    }

    /** Cancel alias editing without saving. */
    fun cancelAliasEdit() {
        _uiState.update { it.copy(aliasEdit = AliasEditState()) }
    }

    /** Surface "Code copied" feedback and hide it again after two seconds. */
    fun onCodeCopied(code: String) {
        // The counters change on every copy even when the message text is identical, so observers
        // comparing state see each copy as new.
        _uiState.update {
            it.copy(
                codeCopiedMessage = "Code copied to clipboard",
                snackbarVersion = it.snackbarVersion + 1,
                clipboardClearVersion = it.clipboardClearVersion + 1,
                lastCopiedCode = code,
            )
        }
        // Cancelling first keeps an older timer from hiding the message of a newer copy.
        clearSnackbarJob?.cancel()
        clearSnackbarJob = viewModelScope.launch {
            // Delay in milliseconds, so two seconds.
            delay(2000)
            _uiState.update { it.copy(codeCopiedMessage = null) }
        }
    }

    /** Called after the clipboard has been cleared; currently does nothing. */
    fun onClipboardCleared() {
        // Intentionally a no-op.
    }

    // ── Mute / Pin ──

    /** Toggle mute state. */
    fun toggleMute() {
        viewModelScope.launch {
            // Nothing is written into uiState here; a visible change can only arrive through the
            // contact flow observed in observeContact. The same holds for pin and expiration.
            try { contactRepository.toggleMuted(contactId) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Log.e(TAG, "Failed to toggle mute: ${e.message}") }
        }
    }

    /** Toggle pin state. */
    fun togglePin() {
        viewModelScope.launch {
            try { contactRepository.togglePinned(contactId) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Log.e(TAG, "Failed to toggle pin: ${e.message}") }
        }
    }

    /** Toggle trust state. */
    fun toggleTrust() {
        viewModelScope.launch {
            // Success needs no action. PayloadInvalid and PersistFailed show a snackbar.
            // ContactNotFound is only logged.
            when (val outcome = toggleContactTrust(contactId)) {
                is ToggleContactTrustUseCase.Result.Success -> Unit
                is ToggleContactTrustUseCase.Result.PayloadInvalid,
                is ToggleContactTrustUseCase.Result.PersistFailed -> {
                    // Only real failures surface an error snackbar.
                    surfaceTrustError()
                }
                is ToggleContactTrustUseCase.Result.ContactNotFound -> {
                    // Only the first 8 characters of the id are logged.
                    Log.w(TAG, "toggleTrust: no contact row for ${contactId.take(8)}…")
                }
            }
        }
    }

    /**
     * Reuses the copy-message field and bumps snackbarVersion, but starts no hide timer. A copy
     * timer that is still pending will clear this text when it fires.
     */
    private fun surfaceTrustError() {
        _uiState.update {
            it.copy(
                codeCopiedMessage = "Couldn't save trust change. Please try again.",
                snackbarVersion = it.snackbarVersion + 1,
            )
        }
    }

    // ── Expiration ──

    /** Update disappearing-message settings. */
    fun updateExpirationMode(mode: ExpirationMode?, durationSeconds: Double?) {
        // Null mode or duration is passed to the repository unchanged.
        viewModelScope.launch {
            try { contactRepository.updateExpiration(contactId, mode, durationSeconds) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Log.e(TAG, "Failed to update expiration: ${e.message}") }
        }
    }

    // ── Destructive Actions ──

    fun clearHistory() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    // Paths are collected before the messages are deleted, because afterwards they
                    // could no longer be looked up by contact.
                    val filesToDelete = messageRepository.getAllFilePathsForContact(contactId)
                    messageRepository.deleteMessagesForContact(contactId)
                    // Cancel pending transfers for this contact
                    fileTransferRepository.cancelQueuedFilesForContact(contactId)
                    // State is cleared before the disk cleanup. If deleting files then fails, the
                    // screen already shows an empty list and the error is only logged.
                    _uiState.update {
                        it.copy(
                            confirmDialog = ConfirmDialogState(),
                            sharedFiles = emptyList(),
                            mediaSelection = MediaSelectionState(selectedTab = it.mediaSelection.selectedTab)
                        )
                    }
                    // The disk call is skipped when no paths were found.
                    if (filesToDelete.isNotEmpty()) {
                        fileStorageRepository.deleteTransferFilesAtPaths(filesToDelete)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear history: ${e.message}")
                }
            }
        }
    }

    /** Delete shared files — remove all file messages while preserving text. */
    fun deleteSharedFiles() {
        viewModelScope.launch {
            fileOpMutex.withLock {
                try {
                    // Same order as clearHistory: paths, database delete, queued transfers
                    // cancelled, state cleared, then disk. Here the disk call runs even with an
                    // empty list.
                    val paths = messageRepository.getAllFilePathsForContact(contactId)
                    messageRepository.deleteSharedFilesForContact(contactId)
                    // Cancel pending transfers for this contact
                    fileTransferRepository.cancelQueuedFilesForContact(contactId)
                    _uiState.update {
                        it.copy(
                            confirmDialog = ConfirmDialogState(),
                            sharedFiles = emptyList(),
                            mediaSelection = MediaSelectionState(selectedTab = it.mediaSelection.selectedTab)
                        )
                    }
                    fileStorageRepository.deleteTransferFilesAtPaths(paths)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to delete shared files: ${e.message}")
                }
            }
        }
    }

    /**
     * Runs outside fileOpMutex. The dialog is reset before the event is sent. On failure no event
     * is sent and the dialog state stays unchanged.
     */
    fun deleteContact() {
        viewModelScope.launch {
            try {
                contactRepository.deleteContact(contactId)
                _uiState.update { it.copy(confirmDialog = ConfirmDialogState()) }
                _events.send(ChatInfoEvent.ContactDeleted)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete contact: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "ChatInfoVM"
        /**
         * Enforced both while typing and again on save.
         */
        private const val MAX_ALIAS_LENGTH = 50
    }

    // ── Dialog Visibility ──

    fun showClearHistoryConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showClearHistoryConfirm = true)) } }
    /**
     * Each show or dismiss call flips one flag and leaves the other dialog flags as they are.
     */
    fun dismissClearHistoryConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showClearHistoryConfirm = false)) } }
    fun showDeleteSharedFilesConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showDeleteSharedFilesConfirm = true)) } }
    fun dismissDeleteSharedFilesConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showDeleteSharedFilesConfirm = false)) } }
    fun showDeleteConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showDeleteConfirm = true)) } }
    fun dismissDeleteConfirm() { _uiState.update { it.copy(confirmDialog = it.confirmDialog.copy(showDeleteConfirm = false)) } }
}
