/*
 * Relays each data-channel message from one client into the manager's incoming stream, tagged with
 * its contact id.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.service.webrtc.DataChannelMessage
import java.util.concurrent.CancellationException

internal suspend fun MessagingConnectionManager.collectIncomingMessages(
    client: DataChannelClient,
    contactId: String,
) {
    client.dataChannelData.collect { message: DataChannelMessage ->
        try {
            responderInboundGauge.onInboundEnqueued()
            _incomingMessages.emit(MessagingConnectionManager.IncomingMessage(contactId, message))
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops collecting; other errors are logged and the next
            // message is handled.
            throw e
        } catch (e: Exception) {
            Log.e("MessagingConnectionManager", "Error handling incoming message: ${e.message}", e)
        }
    }
}
