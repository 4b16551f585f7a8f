/*
 * Dispatches each server signaling message by its type and keeps the collection alive when a
 * handler fails, letting only cancellation escape.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that routes incoming signaling messages to [MessagingConnectionManager].
 */
class SignalingMessageCollector(private val manager: MessagingConnectionManager) : FlowCollector<PeerJSServerMessage> {
    /**
     * An exception thrown out of emit would end the upstream collect, so handler failures are
     * caught here and the next message is still processed.
     */
    override suspend fun emit(message: PeerJSServerMessage) {
        try {
            // Any type other than these five falls to the empty else branch and is dropped without
            // logging.
            when (message.messageType()) {
                PeerJSMessageType.OFFER -> manager.handleIncomingOffer(message)
                PeerJSMessageType.ANSWER -> manager.handleIncomingAnswer(message)
                PeerJSMessageType.CANDIDATE -> manager.handleIncomingCandidate(message)
                PeerJSMessageType.LEAVE -> manager.handleRemoteLeave(message)
                PeerJSMessageType.RELAY -> manager.handleIncomingRelay(message)
                else -> {} // Other message types are ignored here
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collecting coroutine still stops it, instead of
            // being logged as a handler error.
            throw e
        } catch (e: Exception) {
            Log.e("MessagingConnectionManager", "Error handling signaling message: ${e.message}", e)
        }
    }
}
