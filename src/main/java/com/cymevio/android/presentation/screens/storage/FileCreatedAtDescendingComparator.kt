/*
 * Orders FileItem values newest first by comparing b's createdAt against a's.
 */
package com.cymevio.android.presentation.screens.storage

import com.cymevio.android.domain.model.FileItem

class FileCreatedAtDescendingComparator<T> : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int = b.createdAt.compareTo(a.createdAt)
}
