/*
 * Shows a confirmation dialog before removing every stored file, visible only while
 * showDeleteAllConfirm is set in the UI state. Confirming calls viewModel.deleteAllFiles, and
 * Cancel or a dismiss request both call dismissDeleteAllConfirm.
 */
package com.cymevio.android.presentation.screens.storage

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun DeleteAllFilesConfirmDialog(
    uiState: StorageSettingsUiState,
    viewModel: StorageSettingsViewModel
) {
    // When the flag is false nothing is composed, so the view model's state alone decides whether
    // the dialog is on screen.
    if (uiState.showDeleteAllConfirm) {
        // This is shared by onDismissRequest and Cancel, so tapping outside behaves exactly like
        // cancelling and deletes nothing.
        val onDismiss = viewModel::dismissDeleteAllConfirm
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(
                    text = "Delete all files?",
                    style = MaterialTheme.typography.titleMedium
                )
            },
            text = {
                Text(
                    text = "This will remove all downloaded and sent files. This cannot be undone.",
                    style = MaterialTheme.typography.bodyMedium
                )
            },
            confirmButton = {
                TextButton(onClick = viewModel::deleteAllFiles) {
                    // The error colour signals that confirming is irreversible.
                    Text(text = "Delete", color = MaterialTheme.colorScheme.error)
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
