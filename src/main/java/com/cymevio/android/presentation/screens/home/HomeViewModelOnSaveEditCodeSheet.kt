/*
 * Saves the Edit Code sheet, picking one of three outcomes from whether the alias or code changed.
 * It then clears the sheet from the UI state, even after an error, and rethrows cancellation.
 */
package com.cymevio.android.presentation.screens.home

import com.cymevio.android.presentation.screens.contacts.EditCodeSheetState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Applies the Edit Code sheet: renames the contact and/or resets its code,
 * then closes the sheet whatever the outcome.
 */
suspend fun HomeViewModel.saveEditCodeSheet(newAlias: String, sheet: EditCodeSheetState, newCode: String) {
    // Both sides are trimmed, so "Bob " against "Bob" is no change.
    val aliasChanged = newAlias.trim() != sheet.alias.trim()
    // Typed code counts only when the sheet allows editing, so a blank entry counts as no code.
    val codeProvided = sheet.codeEditable && newCode.isNotBlank()
    try {
        when {
            // A forced refresh takes this branch even with a blank code, and the use case's result
            // sets the snackbar text.
            codeProvided || sheet.forceRefresh -> {
                if (aliasChanged) {
                    // Rename first; if it fails, the code reset is skipped.
                    contactRepository.updateAlias(sheet.contactId, newAlias.trim())
                }
                emitEditCodeSnackbar(
                    resetContactCodeUseCase.execute(
                        contactId = sheet.contactId,
                        newCode = newCode,
                        forceRefresh = sheet.forceRefresh,
                    )
                )
            }
            aliasChanged -> {
                contactRepository.updateAlias(sheet.contactId, newAlias.trim())
                _snackbarEvents.tryEmit("Contact updated")
            }
            else -> _snackbarEvents.tryEmit("No changes")
        }
    } catch (e: CancellationException) { throw e }
    catch (e: Exception) { _snackbarEvents.tryEmit("Could not save \u2014 please try again.") }
    finally { _uiState.update { it.copy(editCodeSheet = null) } }
}
