/*
 * Orders FileItem values largest first by comparing b's size against a's.
 */
package com.cymevio.android.presentation.screens.storage

import com.cymevio.android.domain.model.FileItem

class FileSizeDescendingComparator<T> : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int = b.size.compareTo(a.size)
}
