package com.cymevio.android.presentation.screens.chatinfo

/**
 * Each flag drives one confirmation dialog; all false means no dialog shows.
 */
data class ConfirmDialogState(
    val showClearHistory: Boolean = false,
    val showDeleteSharedFiles: Boolean = false,
    val showDeleteContact: Boolean = false,
)
