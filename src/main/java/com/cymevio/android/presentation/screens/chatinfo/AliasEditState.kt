/*
 * Holds whether the contact alias is being edited and its draft text.
 */
package com.cymevio.android.presentation.screens.chatinfo

data class AliasEditState(
    val isEditing: Boolean = false,
    val text: String = "",
)
