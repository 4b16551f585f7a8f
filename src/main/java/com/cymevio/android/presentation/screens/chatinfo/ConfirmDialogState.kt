/*
 * Flags for which confirmation dialogs are shown, all hidden by default.
 */
package com.cymevio.android.presentation.screens.chatinfo

data class ConfirmDialogState(
    val showClearHistoryConfirm: Boolean = false,
    val showDeleteSharedFilesConfirm: Boolean = false,
    val showDeleteConfirm: Boolean = false,
)
