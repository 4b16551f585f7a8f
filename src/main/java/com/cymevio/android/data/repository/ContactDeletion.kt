package com.cymevio.android.data.repository

/**
 * Deletes contacts and all their messages.
 */
internal suspend fun deleteContactsAndMessages(
    repository: ContactRepositoryImpl,
    contactIds: List<String>
) {
    // Messages are removed before contacts, both by the same id list.
    repository.messageDao.deleteAllForContacts(contactIds)
    repository.contactDao.deleteByIds(contactIds)
}
