package com.cymevio.android.presentation.screens.contacts

/**
 * State for the contact code sheet opened from Contact Details.
 * [codeEditable] controls whether the code can be edited in the sheet.
 */
data class EditCodeSheetState(
    val contactId: String,
    val alias: String,
    val currentCode: String,
    val codeEditable: Boolean,
    val forceRefresh: Boolean,
)
