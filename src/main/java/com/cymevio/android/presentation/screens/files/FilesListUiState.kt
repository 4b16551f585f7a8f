/*
 * Immutable snapshot of the files screen: the listed files and a loading flag.
 */
package com.cymevio.android.presentation.screens.files

import com.cymevio.android.domain.model.FileItem

data class FilesListUiState(
    val files: List<FileItem> = emptyList(),
    val isLoading: Boolean = false
)
