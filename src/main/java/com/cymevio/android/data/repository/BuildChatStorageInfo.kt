/*
 * Turns per-contact file statistics into storage rows for display, and looks up each contact's
 * alias through the repository's contact DAO.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.dao.ContactFileStats
import com.cymevio.android.domain.model.ChatStorageInfo

internal suspend fun MessageRepositoryImpl.buildChatStorageInfo(
    stats: List<ContactFileStats>,
): List<ChatStorageInfo> {
    // The DAO is called once per entry, one after another, so the output keeps the input's order
    // and size.
    return stats.map { stat ->
        val contact = contactDao.getById(stat.contactId)
        // Unknown contacts or contacts without an alias show a shortened id
        val alias = contact?.alias ?: stat.contactId.take(8)
        ChatStorageInfo(
            contactId = stat.contactId,
            alias = alias,
            fileCount = stat.fileCount,
            totalSize = stat.totalSize,
        )
    }
}
