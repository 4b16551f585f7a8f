/*
 * Wraps an entity flow as a chat-message flow, and each collection subscribes upstream with a
 * fresh converting collector, so emissions are mapped lazily as they arrive.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.database.entities.MessageEntity
import com.cymevio.android.domain.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLastMessageFlow(
    private val upstream: Flow<MessageEntity?>,
    private val impl: MessageRepositoryImpl,
) : Flow<ChatMessage?> {
    override suspend fun collect(collector: FlowCollector<ChatMessage?>) {
        upstream.collect(ObserveLastMessageCollector(collector, impl))
    }
}
