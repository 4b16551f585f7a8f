/*
 * Toggles the pin state of each selected contact, keeps going past failures and counts them.
 */
package com.cymevio.android.presentation.screens.home

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

suspend fun HomeViewModel.pinSelectedContacts(selectedIds: List<String>) {
    var failedCount = 0
    selectedIds.forEach { id ->
        try { contactRepository.togglePinned(id) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.e("HomeViewModel", "Failed to toggle pin for contact: ${e.message}")
            failedCount++
        }
    }
    // If two of five ids fail, the message reads "Failed to update 2 contact(s)"; if none fail,
    // the state is left as it was.
    if (failedCount > 0) _uiState.update { it.copy(errorMessage = "Failed to update $failedCount contact(s)") }
}
