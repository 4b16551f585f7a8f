package com.cymevio.android.domain.model

/**
 * A stored file (received from contacts or sent by us).
 */
data class FileItem(
    val name: String,
    val path: String,
    val size: Long,
    val createdAt: Long,
    val mimeType: String?,
    val textSnippet: String? = null,
    val direction: TransferDirection? = null,
    val messageId: String? = null,
    val contactId: String? = null,
    val contactAlias: String? = null
)
