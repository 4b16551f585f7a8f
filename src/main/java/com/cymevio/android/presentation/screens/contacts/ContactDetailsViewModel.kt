package com.cymevio.android.presentation.screens.contacts

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase
import com.cymevio.android.domain.usecase.ToggleContactTrustUseCase
import com.cymevio.android.util.InstanceCode
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the Contact Details screen.
 */
@HiltViewModel
class ContactDetailsViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val toggleContactTrust: ToggleContactTrustUseCase,
    private val resetContactCodeUseCase: ResetContactCodeUseCase
) : ViewModel() {

    /**
     * A missing navigation argument becomes an empty id, which init treats as invalid.
     */
    private val contactId: String = savedStateHandle.get<String>("contactId") ?: ""

    private val _uiState = MutableStateFlow(ContactDetailsUiState())
    val uiState: StateFlow<ContactDetailsUiState> = _uiState.asStateFlow()

    // One-shot snackbar events for the Edit Contact sheet outcomes
    // ("Contact updated", "No changes", reset results, save failures).
    private val _snackbarEvents = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = SNACKBAR_BUFFER_CAPACITY,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val snackbarEvents: SharedFlow<String> = _snackbarEvents.asSharedFlow()

    init {
        if (contactId.isNotEmpty()) {
            loadContact()
            loadMessageCount()
        } else {
            // Neither observer is started here, so the state only ever carries this error and no
            // contact.
            _uiState.update { it.copy(error = "Invalid contact ID") }
        }
    }

    private fun loadContact() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // catch only sees upstream errors. After it runs, the flow completes, so later changes
            // to the contact are no longer observed.
            contactRepository.observeContact(contactId)
                .catch { e ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = e.message ?: "Failed to load contact"
                        )
                    }
                }
                .collect { contact ->
                    _uiState.update {
                        it.copy(
                            contact = contact,
                            editedAlias = contact?.alias ?: "",
                            isLoading = false,
                            error = if (contact == null) "Contact not found" else null
                        )
                    }
                }
        }
    }

    private fun loadMessageCount() {
        viewModelScope.launch {
            try {
                messageRepository.observeMessagesForContact(contactId).collect { messages ->
                    _uiState.update {
                        it.copy(messageCount = messages.size)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignore errors loading message count
            }
        }
    }

    /**
     * Starts editing the contact's alias.
     */
    fun onEditAlias() {
        // Each new edit starts from the stored alias and discards any earlier unsaved text.
        _uiState.update {
            it.copy(
                isEditingAlias = true,
                editedAlias = it.contact?.alias ?: ""
            )
        }
    }

    /**
     * Updates the edited alias.
     */
    fun onAliasChanged(alias: String) {
        _uiState.update { it.copy(editedAlias = alias) }
    }

    /**
     * Saves the edited alias.
     */
    fun onSaveAlias() {
        // Contact and alias are read before the launch, so later edits to editedAlias do not
        // affect this save. A blank alias is stored as null.
        val currentContact = _uiState.value.contact ?: return
        val newAlias = _uiState.value.editedAlias.trim()

        viewModelScope.launch {
            _uiState.update { it.copy(isSavingAlias = true) }

            try {
                val updatedContact = currentContact.copy(
                    alias = newAlias.ifBlank { null }
                )
                contactRepository.updateContact(updatedContact)

                _uiState.update {
                    it.copy(
                        isSavingAlias = false,
                        isEditingAlias = false
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isSavingAlias = false,
                        error = e.message ?: "Failed to update alias"
                    )
                }
            }
        }
    }

    /**
     * Cancels editing the alias.
     */
    fun onDismissEditAliasDialog() {
        // Restores the stored alias so the next edit does not show abandoned input.
        _uiState.update {
            it.copy(
                isEditingAlias = false,
                editedAlias = it.contact?.alias ?: ""
            )
        }
    }

    /**
     * Toggles the contact's trust state via the use case. A missing
     * contact is only logged; payload and persistence failures surface
     * as distinct error messages.
     */
    fun onToggleTrust() {
        viewModelScope.launch {
            // Success leaves the state untouched because the observed contact flow delivers the
            // new trust value.
            when (val result = toggleContactTrust(contactId)) {
                is ToggleContactTrustUseCase.Result.Success -> {
                    /* contactRepository.observeContact updates the UI. */
                }
                is ToggleContactTrustUseCase.Result.ContactNotFound -> {
                    // Only the first 8 characters of the id are logged.
                    Log.w(
                        "ContactDetailsVM",
                        "onToggleTrust: no contact row for ${contactId.take(8)}…"
                    )
                }
                is ToggleContactTrustUseCase.Result.PayloadInvalid -> {
                    _uiState.update {
                        it.copy(error = "Couldn't save trust change. Please try again.")
                    }
                }
                is ToggleContactTrustUseCase.Result.PersistFailed -> {
                    _uiState.update {
                        it.copy(error = "Failed to update trust status")
                    }
                }
            }
        }
    }

    /**
     * Shows the delete confirmation dialog.
     */
    fun onDeleteContact() {
        _uiState.update { it.copy(showDeleteConfirmation = true) }
    }

    /**
     * Dismisses the delete confirmation dialog.
     */
    fun onDismissDeleteConfirmation() {
        _uiState.update { it.copy(showDeleteConfirmation = false) }
    }

    /**
     * Confirms and performs deletion.
     */
    fun onConfirmDelete() {
        viewModelScope.launch {
            // The dialog closes before the delete starts, so a failure is shown through error and
            // not by reopening the dialog.
            _uiState.update {
                it.copy(
                    isDeleting = true,
                    showDeleteConfirmation = false
                )
            }

            try {
                contactRepository.deleteContact(contactId)

                // isDeleted becomes true only after deleteContact returns without throwing.
                _uiState.update {
                    it.copy(
                        isDeleting = false,
                        isDeleted = true
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isDeleting = false,
                        error = e.message ?: "Failed to delete contact"
                    )
                }
            }
        }
    }

    /**
     * Block semantics: show confirmation, then delete. On confirm we call
     * onConfirmDelete which flips isDeleted=true. Block is functionally
     * deletion, offered as a distinct action.
     */
    fun onBlockContact() {
        _uiState.update { it.copy(showBlockConfirmation = true) }
    }

    fun onDismissBlockConfirmation() {
        _uiState.update { it.copy(showBlockConfirmation = false) }
    }

    /**
     * After block is confirmed we reuse onConfirmDelete for the actual
     * teardown — same repository call, same resulting state.
     */
    fun onConfirmBlock() = onConfirmDelete()

    /**
     * "Re-Sync" entry. Opens the Edit Contact sheet in force-refresh
     * mode for this contact, so the save path always runs
     * [ResetContactCodeUseCase].
     */
    fun onReVerifyContact() {
        val current = _uiState.value.contact ?: return
        // A code counts as full only when it is exactly 9 characters long. A null, shorter or
        // longer code locks the code field.
        val hasCode = current.code?.length == InstanceCode.LENGTH
        _uiState.update {
            it.copy(
                editCodeSheet = EditCodeSheetState(
                    contactId = current.id,
                    alias = current.alias ?: "",
                    current.code ?: "",
                    // The code field is editable only when a full code
                    // exists; forceRefresh still allows a reset without one.
                    codeEditable = hasCode,
                    forceRefresh = true
                )
            )
        }
    }

    fun onDismissEditCodeSheet() {
        _uiState.update { it.copy(editCodeSheet = null) }
    }

    /**
     * Save handler for the Edit Contact sheet opened via Re-Sync.
     * Branches on whether the code is to be reset:
     * - Code provided (or force-refresh) → runs the full
     *   [ResetContactCodeUseCase] flow and emits a snackbar outcome.
     * - Otherwise, alias changed → `contactRepository.updateAlias(...)`
     *   and emits "Contact updated"; nothing changed → "No changes".
     * The sheet is closed in every case.
     */
    fun onSaveEditCodeSheet(
        newAlias: String,
        newCode: String
    ) {
        val sheet = _uiState.value.editCodeSheet ?: return
        viewModelScope.launch {
            try {
                // Both sides are trimmed, so an edit that only adds or removes surrounding
                // whitespace counts as no change.
                val aliasChanged = newAlias.trim() != sheet.alias.trim()

                // Sheets opened through onReVerifyContact always carry forceRefresh = true, so
                // they always take the reset path. The metadata-only branch below runs only for a
                // sheet without forceRefresh where no code was entered or the code field was
                // locked.
                val codeTouched = sheet.forceRefresh ||
                    (sheet.codeEditable && newCode.isNotBlank())

                if (!codeTouched) {
                    // Metadata-only save path: code wasn't touched.
                    if (aliasChanged) {
                        contactRepository.updateAlias(sheet.contactId, newAlias.trim())
                        // With replay 0, tryEmit never suspends and the buffer drops the oldest
                        // entry when full. An event emitted while nothing is collecting is lost,
                        // not queued.
                        _snackbarEvents.tryEmit("Contact updated")
                    } else {
                        _snackbarEvents.tryEmit("No changes")
                    }
                    return@launch
                }

                // Code was touched — run the full force-refresh pipeline.
                if (aliasChanged) {
                    // Persist the alias before running the reset flow.
                    contactRepository.updateAlias(sheet.contactId, newAlias.trim())
                }

                val outcome = resetContactCodeUseCase.execute(
                    contactId = sheet.contactId,
                    newCode = newCode,
                    forceRefresh = sheet.forceRefresh
                )
                _snackbarEvents.tryEmit(outcome.toSnackbarMessage())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Save failures are reported only as a snackbar, and uiState.error is left
                // unchanged.
                _snackbarEvents.tryEmit("Could not save — please try again.")
            } finally {
                // This runs on success, failure and cancellation, so the sheet closes whichever
                // branch ran, including the early return@launch.
                _uiState.update { it.copy(editCodeSheet = null) }
            }
        }
    }

    /**
     * Clears error message.
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    companion object {
        private const val TAG = "ContactDetailsVM"
        private const val SNACKBAR_BUFFER_CAPACITY = 4
    }
}
