/*
 * Drives the add-contact screen by holding one AddContactUiState in a StateFlow and replacing it
 * through atomic update calls. Field edits clear any error. onAddContact looks up the current user
 * and passes the form to the use case, and handleResult maps the result to success, an overwrite
 * dialog or an error. Confirming the dialog reuses the stored existing-contact data to reset and
 * re-add the contact, while dismissing clears that data. Both submit paths set isLoading through
 * getAndUpdate, so a second tap while a request runs does nothing.
 */
package com.cymevio.android.presentation.screens.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.usecase.AddContactResult
import com.cymevio.android.domain.usecase.AddContactUseCase

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

@HiltViewModel
class AddContactViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val addContactUseCase: AddContactUseCase
) : ViewModel() {

    private val _uiState = MutableStateFlow(AddContactUiState())
    val uiState: StateFlow<AddContactUiState> = _uiState.asStateFlow()

    fun onContactNameChanged(name: String) {
        _uiState.update { it.copy(contactName = name, error = null) }
    }

    fun onContactCodeOrHashChanged(code: String) {
        // The stored value is the sanitized form, so the field holds what sanitizeInput returns
        // rather than the raw keystrokes.
        val sanitizedCode = addContactUseCase.sanitizeInput(code)
        _uiState.update { it.copy(contactCodeOrHash = sanitizedCode, error = null) }
    }

    fun onAddContact() {
        // Atomic check: only proceed if not already loading
        val currentState = _uiState.getAndUpdate { state ->
            if (state.isLoading) {
                state
            } else {
                state.copy(isLoading = true, error = null)
            }
        }
        // getAndUpdate returns the state before the change, so isLoading being true here means
        // another request already holds the flag and this call must back out without launching.
        if (currentState.isLoading) return
        // The state is captured before the coroutine starts, so edits to the form made after this
        // point do not affect this request.
        val state = currentState

        viewModelScope.launch {
            try {
                // Get current user
                val currentUser = userRepository.getCurrentUser()

                // With no current user, null self code and hash are passed to the use case.
                val result = addContactUseCase.execute(
                    input = state.contactCodeOrHash,
                    alias = state.contactName,
                    selfCode = currentUser?.userCode,
                    selfHash = currentUser?.userHash
                )

                handleResult(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e  // CRITICAL: Must rethrow to preserve coroutine cancellation
            } catch (e: Exception) {
                // Any failure other than cancellation clears isLoading, so the form can be
                // submitted again.
                _uiState.update { it.copy(isLoading = false, error = "Failed to add contact") }
            }
        }
    }

    fun onConfirmOverwrite() {
        // Atomic check-and-update
        val currentState = _uiState.getAndUpdate { state ->
            if (state.existingContactId == null || state.isLoading) {
                state
            } else {
                state.copy(isLoading = true, showOverwriteDialog = false)
            }
        }
        // This repeats the lambda's guard: if the lambda returned the state unchanged, nothing was
        // marked loading, so the call returns.
        if (currentState.existingContactId == null || currentState.isLoading) return
        val state = currentState
        val contactId = state.existingContactId ?: return
        // A missing existing code becomes an empty string, while a missing id or name hash returns
        // without launching.
        val code = state.existingContactCode ?: ""
        val nameHash = state.existingContactNameHash ?: return

        viewModelScope.launch {
            try {
                val result = addContactUseCase.resetAndReaddContact(
                    contactId = contactId,
                    alias = state.contactName,
                    code = code,
                    nameHash = nameHash
                )
                handleResult(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e  // CRITICAL: Must rethrow to preserve coroutine cancellation
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "Failed to re-add contact") }
            }
        }
    }

    private fun handleResult(result: AddContactResult) {
        when (result) {
            is AddContactResult.Success -> {
                // Success clears the stored existing-contact fields, so a later confirm call has
                // nothing to act on.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isSuccess = true,
                        addedContactId = result.contactId,
                        existingContactId = null,
                        existingContactAlias = null,
                        existingContactCode = null,
                        existingContactNameHash = null
                    )
                }
            }
            is AddContactResult.AlreadyExists -> {
                // Show overwrite confirmation dialog
                _uiState.update {
                    // onConfirmOverwrite later reads these values to re-add the contact.
                    it.copy(
                        isLoading = false,
                        showOverwriteDialog = true,
                        existingContactId = result.contactId,
                        existingContactAlias = result.existingAlias,
                        existingContactCode = result.code,
                        existingContactNameHash = result.nameHash
                    )
                }
            }
            is AddContactResult.Error -> {
                _uiState.update { it.copy(isLoading = false, error = result.message) }
            }
        }
    }

    fun onDismissOverwrite() {
        // Clearing existingContactId makes any later onConfirmOverwrite call return at once.
        _uiState.update {
            it.copy(
                showOverwriteDialog = false,
                existingContactId = null,
                existingContactAlias = null,
                existingContactCode = null,
                existingContactNameHash = null
            )
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun resetSuccess() {
        // Only the success fields are reset; the form text and other state are kept.
        _uiState.update { it.copy(isSuccess = false, addedContactId = null) }
    }
}
