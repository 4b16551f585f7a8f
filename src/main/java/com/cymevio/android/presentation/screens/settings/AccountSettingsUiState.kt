/*
 * Holds the account settings screen's identity fields, optional profile values and share-dialog
 * flag.
 */
package com.cymevio.android.presentation.screens.settings

data class AccountSettingsUiState(
    val instanceId: String = "",
    val userHash: String = "",
    val birthDate: String? = null,
    val performanceScore: String? = null,
    val showShareConfirmation: Boolean = false,
)
