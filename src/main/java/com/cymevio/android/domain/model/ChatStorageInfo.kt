/*
 * Immutable value pairing a contact ID and alias with that contact's file count and total size.
 */
package com.cymevio.android.domain.model

data class ChatStorageInfo(
    val contactId: String,
    val alias: String,
    val fileCount: Int,
    val totalSize: Long
)
