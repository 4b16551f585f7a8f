/*
 * Holds one contact's shared files, its display alias, and which message ids are selected for
 * deletion.
 */
package com.cymevio.android.presentation.screens.storage

import com.cymevio.android.domain.model.FileItem

data class PartnerFilesUiState(
    val contactAlias: String = "",
    val files: List<FileItem> = emptyList(),
    val isSelectionMode: Boolean = false,
    val selectedMessageIds: Set<String> = emptySet(),
)
