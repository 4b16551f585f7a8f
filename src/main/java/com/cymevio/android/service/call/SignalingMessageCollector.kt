/*
 * Collects signaling server messages. Each emit suspends until the call manager has handled the
 * message, so messages are handled one at a time, in order.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerJSServerMessage

import kotlinx.coroutines.flow.FlowCollector

class SignalingMessageCollector(
    private val callManager: CallManagerImpl
) : FlowCollector<PeerJSServerMessage> {

    override suspend fun emit(message: PeerJSServerMessage) {
        callManager.handleSignalingMessage(message)
    }
}
