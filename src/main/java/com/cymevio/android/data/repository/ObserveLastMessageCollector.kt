/*
 * Adapts a chat-message collector so it can receive message entities, converting each non-null
 * entity through the repository and passing null on unchanged.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLastMessageCollector(
    private val collector: FlowCollector<ChatMessage?>,
    private val impl: MessageRepositoryImpl,
) : FlowCollector<MessageEntity?> {
    override suspend fun emit(value: MessageEntity?) {
        collector.emit(value?.let { impl.toDomainModel(it) })
    }
}
