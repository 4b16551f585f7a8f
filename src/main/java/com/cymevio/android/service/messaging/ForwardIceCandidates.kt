/*
 * Forwards local ICE candidates from a data-channel client to a remote peer through PeerJS
 * signaling, encrypting each one for that peer. Each candidate is flattened to a string, encrypted
 * to the public key taken from the remote peer id, and sent along with the contact's stored
 * connection id. A candidate that fails is logged and skipped, and collection goes on.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.signaling.CandidatePayload
import java.util.concurrent.CancellationException

/** Forwards local ICE candidates to the remote peer over PeerJS. */
internal suspend fun MessagingConnectionManager.forwardIceCandidates(
    client: DataChannelClient,
    remotePeerId: String,
    contactId: String
) {
    client.localIceCandidates.collect { candidate ->
        try {
            // Fields are joined with pipes; a null sdpMid becomes "0", so mid null and line index
            // 0 give "sdp|0|0".
            val rawCandidate = "${candidate.sdp}|${candidate.sdpMid ?: "0"}|${candidate.sdpMLineIndex}"

            // Encrypt the candidate for the peer's public key
            val recipientPublicKeyB64url = peerIdGenerator.extractPublicKey(remotePeerId)
            if (recipientPublicKeyB64url == null) {
                Log.e("MessagingConnectionManager", "Skipping ICE candidate: peer encryption key unavailable")
                // Returning from the collect lambda skips only this candidate.
                return@collect
            }
            val encrypted = signalingEncryptor.encryptCandidate(
                rawCandidate, recipientPublicKeyB64url
            ) ?: run {
                Log.e("MessagingConnectionManager", "ICE candidate encryption failed — skipping")
                return@collect
            }

            val candidatePayload = CandidatePayload(
                candidate = encrypted.encryptedData,
                sdpMid = candidate.sdpMid,
                sdpMLineIndex = candidate.sdpMLineIndex
            )

            // The encrypted key travels in msg; a contact with no stored connection id sends an
            // empty one.
            peerJSClient.sendCandidate(
                destinationPeerId = remotePeerId,
                candidate = candidatePayload,
                connectionId = connectionIds[contactId] ?: "",
                msg = encrypted.encryptedKey,
                connectionType = "data"
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the collect instead of being logged as a send failure.
            throw e
        } catch (e: Exception) {
            Log.e(
                "MessagingConnectionManager",
                "Failed to send ICE candidate to contact: ${contactId.take(8)}...",
                e
            )
        }
    }
}
