/*
 * Turns signaling server messages into presence updates: OFFER, ANSWER and CANDIDATE mark the
 * sender online, LEAVE marks it offline, and other types or messages without src are ignored.
 */
package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 [PeerJSServerMessage] 流，处理 OFFER/LEAVE/ANSWER/CANDIDATE 消息。
 */
internal class PresenceMessageCollector(
    private val manager: PeerPresenceManager
) : FlowCollector<PeerJSServerMessage> {
    override suspend fun emit(value: PeerJSServerMessage) {
        try {
            when (value.messageType()) {
                PeerJSMessageType.OFFER -> value.src?.let { manager.handlePeerOnline(it) }
                PeerJSMessageType.LEAVE -> value.src?.let { manager.handlePeerOffline(it) }
                // ANSWER and CANDIDATE take the same path as OFFER, so any of these from a peer
                // counts as proof that it is online.
                PeerJSMessageType.ANSWER, PeerJSMessageType.CANDIDATE -> value.src?.let { manager.handlePeerOnline(it) }
                else -> Unit
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("PeerPresenceManager", "Error handling presence message: ${e.message}", e)
        }
    }
}
