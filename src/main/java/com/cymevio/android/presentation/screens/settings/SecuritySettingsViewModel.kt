/*
 * Holds the security settings screen's state and turns its user actions into calls on the
 * passcode, panic PIN and preference services. A single immutable SecuritySettingsUiState sits in
 * a MutableStateFlow, and every change goes through update with copy, so concurrent coroutines
 * each change only their own fields. Confirmation and setup dialogs are opened by plain flag
 * setters and closed either by dismiss methods or by the matching confirm method once its work
 * ends. Service calls run in viewModelScope, set isLoading around their work, and report results
 * through error or successMessage, which the screen clears afterward with clearError and
 * clearSuccessMessage.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.security.PanicPinService
import com.cymevio.android.service.security.PasscodeService

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SecuritySettingsViewModel @Inject constructor(
    private val passcodeService: PasscodeService,
    private val panicPinService: PanicPinService,
    private val userPreferencesRepository: UserPreferencesRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SecuritySettingsUiState())
    val uiState: StateFlow<SecuritySettingsUiState> = _uiState.asStateFlow()

    /**
     * Both loads start at construction. The relay flag stays live because its collector keeps
     * running until the scope is cancelled.
     */
    init {
        loadPanicPinState()
        loadRelayOnlyState()
    }

    private fun loadPanicPinState() {
        viewModelScope.launch {
            // Any failure other than cancellation is treated as no PIN being set, not as an error.
            val hasPin = try {
                panicPinService.hasPanicPin()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            _uiState.update { it.copy(hasPanicPin = hasPin) }
        }
    }

    private fun loadRelayOnlyState() {
        viewModelScope.launch {
            // Every emission overwrites isRelayOnly, so the state follows the stored value
            // whatever changed it.
            userPreferencesRepository.forceRelayOnly.collect { enabled ->
                _uiState.update { it.copy(isRelayOnly = enabled) }
            }
        }
    }

    /**
     * Only writes the preference. isRelayOnly changes when forceRelayOnly emits, not here.
     */
    fun onToggleRelayOnly(enabled: Boolean) {
        viewModelScope.launch {
            userPreferencesRepository.setForceRelayOnly(enabled)
        }
    }

    fun onResetPasscode() {
        _uiState.update { it.copy(showResetPasscodeConfirmation = true) }
    }

    fun onConfirmResetPasscode() {
        viewModelScope.launch {
            // Closing the dialog and setting isLoading happen in one update, so no observer sees
            // one change without the other.
            _uiState.update { it.copy(showResetPasscodeConfirmation = false, isLoading = true) }
            try {
                passcodeService.resetPasscode()
                // navigateToLogin is a one-shot signal. The screen must call onNavigatedToLogin
                // after acting on it.
                _uiState.update { it.copy(isLoading = false, navigateToLogin = true) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Failed to reset passcode") }
            }
        }
    }

    fun onDismissResetPasscodeConfirmation() {
        _uiState.update { it.copy(showResetPasscodeConfirmation = false) }
    }

    fun onSetupPanicPin() {
        _uiState.update { it.copy(showPanicPinSetup = true) }
    }

    fun onConfirmPanicPin(pin: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            try {
                // On a match, nothing is saved and showPanicPinSetup stays true, so the setup
                // dialog remains open. Each service call gets its own char array built from the
                // string.
                if (panicPinService.isPinSameAsPasscode(pin.toCharArray())) {
                    _uiState.update { it.copy(isLoading = false, error = "PIN cannot match passcode") }
                    return@launch
                }
                panicPinService.setPanicPin(pin.toCharArray())
                _uiState.update { it.copy(isLoading = false, hasPanicPin = true, showPanicPinSetup = false, successMessage = "Panic PIN set successfully") }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Failed to set panic PIN") }
            }
        }
    }

    fun onDismissPanicPinSetup() {
        _uiState.update { it.copy(showPanicPinSetup = false) }
    }

    /**
     * Reuses the same setup dialog as onSetupPanicPin. Confirming then replaces the existing PIN
     * through setPanicPin.
     */
    fun onChangePanicPin() {
        _uiState.update { it.copy(showPanicPinSetup = true) }
    }

    fun onRemovePanicPin() {
        _uiState.update { it.copy(showRemovePinConfirmation = true) }
    }

    fun onConfirmRemovePanicPin() {
        viewModelScope.launch {
            _uiState.update { it.copy(showRemovePinConfirmation = false, isLoading = true) }
            try {
                panicPinService.clearPanicPin()
                _uiState.update { it.copy(isLoading = false, hasPanicPin = false, successMessage = "Panic PIN removed") }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Failed to remove panic PIN") }
            }
        }
    }

    fun onDismissRemovePinConfirmation() {
        _uiState.update { it.copy(showRemovePinConfirmation = false) }
    }

    // Keeps only uppercase letters and digits, at most 6 characters.
    fun filterPanicPinInput(input: String): String {
        // Example: "ab-c 12345" uppercases to "AB-C 12345", filters to "ABC12345", then is cut to
        // "ABC123". isLetterOrDigit also keeps non-ASCII letters.
        return input.uppercase().filter { it.isLetterOrDigit() }.take(6)
    }

    /**
     * Returns an error message for the input, or null when the PIN differs from the passcode.
     * Unlike onConfirmPanicPin, it leaves uiState untouched.
     */
    suspend fun validatePinNotSameAsPasscode(pin: String): String? {
        return try {
            if (panicPinService.isPinSameAsPasscode(pin.toCharArray())) {
                "PIN cannot be the same as your passcode"
            } else {
                null
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            e.message ?: "Validation failed"
        }
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    fun clearSuccessMessage() {
        _uiState.update { it.copy(successMessage = null) }
    }

    /**
     * Resets the flag so the navigation is triggered only once.
     */
    fun onNavigatedToLogin() {
        _uiState.update { it.copy(navigateToLogin = false) }
    }
}
