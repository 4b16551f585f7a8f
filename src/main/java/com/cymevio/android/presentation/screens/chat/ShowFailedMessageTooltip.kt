/*
 * Shows the failed-message tooltip as a snackbar until the user preferences record it as seen,
 * then records that.
 */
package com.cymevio.android.presentation.screens.chat

import com.cymevio.android.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun showFailedMessageTooltip(viewModel: ChatViewModel) {
    try {
        // first() reads the current preferences once rather than collecting updates.
        val prefs = viewModel.userPreferencesRepository.userPreferences.first()
        if (!prefs.hasSeenFailedMessageTooltip) {
            val message = viewModel.application.getString(R.string.failed_message_tooltip)
            viewModel._uiState.update { it.copy(snackbarMessage = message) }
            // If this save fails, the snackbar was already set and shows again next time.
            viewModel.userPreferencesRepository.markFailedMessageTooltipSeen()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Non-critical — skip the tooltip silently on failure
    }
}
