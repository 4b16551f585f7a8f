/*
 * Carries one contact id together with a file count and a total size.
 */
package com.cymevio.android.data.local.database.dao

data class ContactFileStats(
    val contactId: String,
    val fileCount: Int,
    val totalSize: Long
)
