/*
 * Holds one immutable snapshot of the login screen's state, covering passcode entry, confirmation,
 * lockout, failures, authentication and wipe status.
 */
package com.cymevio.android.presentation.screens.login

/**
 * The defaults describe a fresh screen with an empty passcode, no error, no lockout and zero
 * counts.
 */
data class LoginUiState(
    val passcode: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isLockedOut: Boolean = false,
    val lockoutRemainingSeconds: Long = 0,
    val failedAttempts: Int = 0,
    val isFirstLogin: Boolean = false,
    val isConfirmingPasscode: Boolean = false,
    val isAuthenticated: Boolean = false,
    val passcodeRejected: Boolean = false,
    val isWiped: Boolean = false,
    val totalRecords: Int = 0,
    val isBiometricPromptPending: Boolean = false
)
