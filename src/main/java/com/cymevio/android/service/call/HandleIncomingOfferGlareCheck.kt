/*
 * Holds the sender id, the SDP and the signaling message of one incoming offer, so that execute
 * can later pass them to the call manager's glare handling.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerJSServerMessage

/**
 * Deals with the glare condition (two peers offering simultaneously).
 */
internal class HandleIncomingOfferGlareCheck(
    private val callManager: CallManagerImpl,
    private val srcPeerId: String,
    private val actualSdp: String,
    private val message: PeerJSServerMessage
) {

    suspend fun execute() {
        // The connection and call ids come from the message payload; if the payload is null, both
        // are passed as null.
        callManager.handleGlareCondition(
                srcPeerId,
                actualSdp,
                message.payload?.connectionId,
                message.payload?.callId
        )
    }
}
