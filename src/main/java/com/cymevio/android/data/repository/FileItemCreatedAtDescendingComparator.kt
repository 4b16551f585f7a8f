/*
 * Orders FileItems newest first by swapping the arguments to compareValues on createdAt.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.domain.model.FileItem

/** Newest first by createdAt. */
class FileItemCreatedAtDescendingComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int =
        compareValues(b.createdAt, a.createdAt)
}
