/*
 * Forwards every string the flow emits to the call manager's data channel message handler, tagging
 * it as inbound over the data channel.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerJSInboundChannel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for incoming Data Channel messages.
 */
internal class DataChannelMessageCollector(private val callManager: CallManagerImpl) : FlowCollector<String> {

    override suspend fun emit(message: String) {
        callManager.handleDataChannelMessage(message, PeerJSInboundChannel.DATA_CHANNEL)
    }
}
