/*
 * Receives each emitted list of message entities, converts every element through the repository,
 * and sends the whole converted list downstream, keeping its order and size.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMessagesForContactCollector(
    private val collector: FlowCollector<List<ChatMessage>>,
    private val impl: MessageRepositoryImpl,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { impl.toDomainModel(it) })
    }
}
