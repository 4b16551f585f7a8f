package com.cymevio.android.domain.model

/**
 * A file-send deferred because the contact is offline.
 *
 * The queue row persists only this small descriptor and a path to a staged copy of
 * the file.
 *
 * @param id              Identifier of this deferred send.
 * @param contactId       Which contact this file is queued for.
 * @param stagedFilePath  Path of the staged copy of the file.
 * @param displayFileName Human-readable name captured at send time.
 * @param enqueuedAt      When the send was deferred.
 */
data class QueuedSendRequest(
    val id: String,
    val contactId: String,
    val stagedFilePath: String,
    val displayFileName: String,
    val enqueuedAt: Long = System.currentTimeMillis()
)
