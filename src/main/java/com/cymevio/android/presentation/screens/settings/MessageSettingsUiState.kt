/*
 * Message settings screen state; defaults show until stored preferences arrive.
 */
package com.cymevio.android.presentation.screens.settings

data class MessageSettingsUiState(
    val returnKeySends: Boolean = false,
    val connectionLifetime: String = "24 hours"
)
