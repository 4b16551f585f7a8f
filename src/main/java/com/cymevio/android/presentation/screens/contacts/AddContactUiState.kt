/*
 * Immutable snapshot of the add-contact screen, replaced via copy on each change; the
 * existing-contact fields are filled only while a duplicate awaits overwrite confirmation.
 */
package com.cymevio.android.presentation.screens.contacts

data class AddContactUiState(
    val contactName: String = "",
    val contactCodeOrHash: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false,
    val addedContactId: String? = null,
    // Overwrite confirmation dialog state
    val showOverwriteDialog: Boolean = false,
    val existingContactId: String? = null,
    val existingContactAlias: String? = null,
    val existingContactCode: String? = null,
    val existingContactNameHash: String? = null
) {
    /**
     * Whitespace-only input counts as empty.
     */
    val isFormValid: Boolean
        get() = contactName.isNotBlank() && contactCodeOrHash.isNotBlank()
}
