package com.cymevio.android.domain.model

/** Metadata for a file being transferred. */
data class FileTransfer(
    val id: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String?,
    val contactId: String,
    val nSegments: Int = 0,
    val originalMessageId: String? = null,
    val localPath: String? = null,
)
