package com.cymevio.android.presentation.screens.contacts

import com.cymevio.android.domain.model.Contact

/**
 * UI state for Contact Details screen.
 */
data class ContactDetailsUiState(
    val contact: Contact? = null,
    val editedAlias: String = "",
    val messageCount: Int = 0,
    val isLoading: Boolean = false,
    val isSavingAlias: Boolean = false,
    val isDeleting: Boolean = false,
    val isDeleted: Boolean = false,
    val isEditingAlias: Boolean = false,
    val showDeleteConfirmation: Boolean = false,
    val showBlockConfirmation: Boolean = false,
    /**
     * State of the contact code sheet; null when the sheet is not shown.
     */
    val editCodeSheet: EditCodeSheetState? = null,
    val error: String? = null,
) {
    /**
     * Keys over 20 characters show only the first and last 8 around "...", so a 64-character key
     * becomes 19 characters. Shorter keys show whole, and a missing contact or key gives an empty
     * string.
     */
    val truncatedPublicKey: String
        get() =
            contact?.publicKey?.let { key ->
                if (key.length > 20) "${key.take(8)}...${key.takeLast(8)}" else key
            } ?: ""
}
