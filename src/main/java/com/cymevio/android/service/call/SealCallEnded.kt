package com.cymevio.android.service.call

/**
 * Thin pass-through to [CallEndedAuth.seal] for the call-ended notice.
 */
internal suspend fun CallManagerImpl.sealCallEnded(
    localPeerId: String,
    remotePeerId: String,
    recipientPublicKey: String,
    sessionCallId: String,
): CallEndedAuth.Sealed? =
    callEndedAuth.seal(localPeerId, remotePeerId, recipientPublicKey, sessionCallId)
