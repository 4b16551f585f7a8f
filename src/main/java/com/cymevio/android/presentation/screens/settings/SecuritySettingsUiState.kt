/*
 * Immutable snapshot of a security settings screen: panic PIN and relay-only flags, which
 * confirmation or setup dialog is open, loading, messages, and login navigation, all defaulting to
 * false or null.
 */
package com.cymevio.android.presentation.screens.settings

data class SecuritySettingsUiState(
    val hasPanicPin: Boolean = false,
    val isRelayOnly: Boolean = false,
    val showResetPasscodeConfirmation: Boolean = false,
    val showRemovePinConfirmation: Boolean = false,
    val showPanicPinSetup: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val navigateToLogin: Boolean = false
)
