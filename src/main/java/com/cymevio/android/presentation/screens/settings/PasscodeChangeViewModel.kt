/*
 * Drives a three-step passcode change: check the current passcode, take a new one, then confirm it
 * before asking PasscodeService to make the change. The keypad and text-field handlers build up
 * the input in the state flow. Once six characters are present they hand it to submit, which runs
 * the handler for the current step in a coroutine. The verified current passcode and the pending
 * new one are kept as char arrays between steps. clearPendingData zero-fills them after the change
 * call, when the session is incomplete, or when the ViewModel is cleared.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cymevio.android.service.security.PasscodeService
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class PasscodeChangeViewModel @Inject constructor(
    private val passcodeService: PasscodeService
) : ViewModel() {

    /**
     * Only this class writes the state; the UI observes the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(PasscodeChangeUiState())
    val uiState: StateFlow<PasscodeChangeUiState> = _uiState.asStateFlow()

    /**
     * Kept as char arrays so they can be zero-filled. The new passcode is set in CREATE_NEW and
     * compared in CONFIRM_NEW; the current one is set once VERIFY_CURRENT succeeds.
     */
    private var pendingNewPasscode: CharArray? = null
    private var verifiedCurrentPasscode: CharArray? = null

    fun onDigitClick(digit: Char) {
        val currentState = _uiState.value
        // Taps are ignored while a request runs or once six characters are present, so a full code
        // is submitted only once.
        if (currentState.isLoading || currentState.input.length >= 6) return

        val newInput = currentState.input + digit
        _uiState.update { it.copy(input = newInput, error = null) }

        // Example: input "12345" plus '6' gives "123456", length 6, which submits at once with no
        // separate confirm action.
        if (newInput.length == 6) {
            submit(newInput)
        }
    }

    fun onDeleteClick() {
        val currentState = _uiState.value
        if (currentState.isLoading || currentState.input.isEmpty()) return
        _uiState.update { it.copy(input = currentState.input.dropLast(1), error = null) }
    }

    fun onInputChanged(newValue: String) {
        if (_uiState.value.isLoading) return
        // Keeps only letters and digits, then cuts to six; a pasted "12-34 567" becomes "1234567",
        // then "123456", and is submitted at once.
        val filteredInput = newValue.filter { it.isLetterOrDigit() }.take(6)
        _uiState.update { it.copy(input = filteredInput, error = null) }
        if (filteredInput.length == 6) {
            submit(filteredInput)
        }
    }

    private fun submit(input: String) {
        // The step is read before launching, so the coroutine acts on the step that was current
        // when the sixth character arrived.
        val step = _uiState.value.step

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                when (step) {
                    PasscodeChangeStep.VERIFY_CURRENT -> verifyCurrentPasscode(input)
                    PasscodeChangeStep.CREATE_NEW -> captureNewPasscode(input)
                    PasscodeChangeStep.CONFIRM_NEW -> confirmNewPasscode(input)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Something went wrong",
                        input = ""
                    )
                }
            }
        }
    }

    private suspend fun verifyCurrentPasscode(input: String) {
        val result = passcodeService.verifyPasscode(input.toCharArray())
        if (result) {
            // A separate copy of the accepted passcode is held for the changePasscode call in the
            // last step.
            verifiedCurrentPasscode = input.toCharArray()
            _uiState.update {
                it.copy(
                    isLoading = false,
                    step = PasscodeChangeStep.CREATE_NEW,
                    input = ""
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    error = "Incorrect passcode. Please try again.",
                    input = ""
                )
            }
        }
    }

    private suspend fun captureNewPasscode(input: String) {
        // The new passcode is not checked here; it is only stored until the confirmation step
        // compares it.
        pendingNewPasscode = input.toCharArray()
        _uiState.update {
            it.copy(
                isLoading = false,
                step = PasscodeChangeStep.CONFIRM_NEW,
                input = ""
            )
        }
    }

    private suspend fun confirmNewPasscode(input: String) {
        val newPasscode = pendingNewPasscode
        val currentPasscode = verifiedCurrentPasscode

        // Both arrays are needed; if either is missing, both are wiped and the flow restarts from
        // VERIFY_CURRENT.
        if (newPasscode == null || currentPasscode == null) {
            clearPendingData()
            _uiState.update {
                it.copy(
                    isLoading = false,
                    step = PasscodeChangeStep.VERIFY_CURRENT,
                    error = "Session expired. Please try again.",
                    input = ""
                )
            }
            return
        }

        val inputChars = input.toCharArray()
        // On a mismatch only the new passcode is dropped; the verified current one is kept, so the
        // user returns to CREATE_NEW without verifying again.
        if (!inputChars.contentEquals(newPasscode)) {
            inputChars.fill('\u0000')
            pendingNewPasscode?.fill('\u0000')
            pendingNewPasscode = null
            _uiState.update {
                it.copy(
                    isLoading = false,
                    step = PasscodeChangeStep.CREATE_NEW,
                    error = "Passcodes do not match. Please enter a new passcode.",
                    input = ""
                )
            }
            return
        }

        inputChars.fill('\u0000')
        // Copies are passed, and the held arrays are wiped right after the call returns, whether
        // it succeeds or fails.
        val result = passcodeService.changePasscode(
            currentPasscode.copyOf(),
            newPasscode.copyOf()
        )
        clearPendingData()

        if (result) {
            // On success only the loading and completion flags change; the typed input is left as
            // it is.
            _uiState.update { it.copy(isLoading = false, isPasscodeChanged = true) }
        } else {
            // A failed change sends the user back to VERIFY_CURRENT, because the held current
            // passcode has just been wiped.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    error = "Could not verify passcode. Please try again.",
                    step = PasscodeChangeStep.VERIFY_CURRENT,
                    input = ""
                )
            }
        }
    }

    /**
     * Each held array is overwritten with zeros before its reference is dropped, so its contents
     * do not remain in that array.
     */
    private fun clearPendingData() {
        verifiedCurrentPasscode?.fill('\u0000')
        verifiedCurrentPasscode = null
        pendingNewPasscode?.fill('\u0000')
        pendingNewPasscode = null
    }

    override fun onCleared() {
        super.onCleared()
        // Wipes any passcodes still held if the ViewModel is discarded partway through the flow.
        clearPendingData()
    }
}
