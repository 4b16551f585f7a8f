/*
 * Converts one contact's message entities into file items without any alias lookup, and drops
 * entities that the shared mapper turns into null.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.FileItem

internal fun MessageRepositoryImpl.mapSharedFilesForContact(
    entities: List<MessageEntity>,
): List<FileItem> {
    return entities.mapNotNull { entity ->
        mapEntityToFileItem(entity)
    }
}
