/*
 * Runs the caller's validatePin on an already filtered entry. A non-null result is treated as an
 * error message and sends the dialog back to the entry step; a null result moves it on to the
 * confirmation step.
 */
package com.cymevio.android.presentation.screens.settings

import androidx.compose.runtime.MutableState

internal suspend fun PanicPinValidation(validatePin: suspend (String) -> String?, filtered: String, isValidating: MutableState<Boolean>, errorMessage: MutableState<String>, showError: MutableState<Boolean>, newPin: MutableState<String>, showConfirm: MutableState<Boolean>, confirmPin: MutableState<String>) {
    val validationError = validatePin(filtered)
    // This is cleared before either branch runs, so every outcome ends the validating state.
    isValidating.value = false
    if (validationError != null) {
        errorMessage.value = validationError
        showError.value = true
        newPin.value = ""
    } else {
        // Valid PIN - proceed to confirmation
        showConfirm.value = true
        confirmPin.value = ""
    }
}
