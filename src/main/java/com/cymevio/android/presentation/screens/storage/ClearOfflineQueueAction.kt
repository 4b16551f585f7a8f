/*
 * Shows a confirmation dialog for emptying the queue of unsent messages, and is driven only by the
 * showClearQueueConfirm flag in the storage settings UI state. Clear calls
 * viewModel.clearOfflineQueue, while Cancel or dismissing from outside calls
 * dismissClearQueueConfirm.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ClearOfflineQueueConfirmDialog(
    uiState: StorageSettingsUiState,
    viewModel: StorageSettingsViewModel
) {
    // Nothing is emitted while the flag is false, so the dialog appears and disappears purely by
    // recomposition when the view model changes state.
    if (uiState.showClearQueueConfirm) {
        // One method reference serves both the outside-tap dismissal and the Cancel button, so
        // both paths close the dialog the same way without clearing anything.
        val onDismiss = viewModel::dismissClearQueueConfirm
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(
                    text = "Clear offline queue?",
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Text(
                    text = "All pending messages that have not yet been sent will be permanently deleted. This cannot be undone.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::clearOfflineQueue) {
                    // The error colour marks this button as the destructive choice.
                    Text(text = "Clear", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text(text = "Cancel")
                }
            }
        )
    }
}
