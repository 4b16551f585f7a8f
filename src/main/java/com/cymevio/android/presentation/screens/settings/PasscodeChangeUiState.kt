/*
 * Screen state of the passcode change flow: step, typed input, loading, error message and
 * completion.
 */
package com.cymevio.android.presentation.screens.settings

data class PasscodeChangeUiState(
    val step: PasscodeChangeStep = PasscodeChangeStep.VERIFY_CURRENT,
    val input: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isPasscodeChanged: Boolean = false
)
