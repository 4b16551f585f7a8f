package com.cymevio.android.data.repository

internal suspend fun MessageRepositoryImpl.buildContactAliasMap(
    contactIds: Set<String>,
): Map<String, String> {
    val aliasMap = mutableMapOf<String, String>()
    // One lookup per id; ids shorter than eight characters are kept whole.
    for (contactId in contactIds) {
        val contact = contactDao.getById(contactId)
        // Unknown contacts or contacts without an alias show a shortened id
        aliasMap[contactId] = contact?.alias ?: contactId.take(8)
    }
    return aliasMap
}
