package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerJSServerMessage

/**
 * Renegotiation arm of incoming OFFER. Pulls the
 * `payload.connectionId` wire-key out of the parsed PeerJS envelope
 * and hands it to `handleSignalingRenegotiationOffer`; a null payload
 * passes a null connection id.
 */
internal suspend fun CallManagerImpl.handleIncomingOfferRenegotiation(
    srcPeerId: String,
    actualSdp: String,
    message: PeerJSServerMessage,
) {
    // A null payload or a null connectionId both reach the handler as a null id, unchecked here.
    val connectionId = message.payload?.connectionId
    handleSignalingRenegotiationOffer(srcPeerId, actualSdp, connectionId)
}
