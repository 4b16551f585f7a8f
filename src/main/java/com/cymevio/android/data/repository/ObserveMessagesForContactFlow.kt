/*
 * Exposes a stream of message-entity lists as a stream of chat-message lists, where nothing runs
 * until it is collected and each collect starts its own upstream collection with a converting
 * collector.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMessagesForContactFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val impl: MessageRepositoryImpl,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        upstream.collect(ObserveMessagesForContactCollector(collector, impl))
    }
}
