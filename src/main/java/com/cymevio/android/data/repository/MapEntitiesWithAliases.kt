/*
 * Converts message entities to file items, taking aliases from a prebuilt map.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.FileItem

internal fun MessageRepositoryImpl.mapEntitiesWithAliases(
    entities: List<MessageEntity>,
    aliasMap: Map<String, String>,
): List<FileItem> {
    // A contact missing from aliasMap passes null, and entities the mapper turns into null are
    // dropped.
    return entities.mapNotNull { entity ->
        mapEntityToFileItem(entity, aliasMap[entity.contactId])
    }
}
