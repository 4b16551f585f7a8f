/*
 * Turns each locally gathered ICE candidate into an encrypted signaling message for one remote
 * peer. The candidate is packed into a pipe-separated string, encrypted with the public key taken
 * from the remote peer id, wrapped in a payload and sent through the call manager's PeerJS client.
 * If the key is missing or encryption fails, the candidate is dropped with a log entry. Other
 * exceptions are logged and not propagated, so one failed candidate does not stop collection.
 */
package com.cymevio.android.service.call

import android.util.Log

import com.cymevio.android.domain.signaling.CandidatePayload

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import org.webrtc.IceCandidate

/**
 * Handles emission of locally generated ICE candidates.
 * Includes encryption and payload construction.
 */
internal class IceCandidateCollector(
    private val callManager: CallManagerImpl,
    private val remotePeerId: String,
    private val scope: CoroutineScope
) : FlowCollector<IceCandidate> {

    override suspend fun emit(candidate: IceCandidate) {
        try {
            // For example, sdp "a", sdpMid null and index 0 give "a|0|0". The null mid becomes "0"
            // here but stays null in the payload.
            val compositeCandidate = "${candidate.sdp}|${candidate.sdpMid ?: "0"}|${candidate.sdpMLineIndex}"
            val peerPubKey = callManager.peerIdGenerator.extractPublicKey(remotePeerId)
            if (peerPubKey == null) {
                Log.e("CallManagerImpl", "Skipping ICE candidate: peer encryption key unavailable")
                return
            }
            val encrypted = callManager.signalingEncryptor.encryptCandidate(compositeCandidate, peerPubKey)
            if (encrypted == null) {
                Log.e("CallManagerImpl", "ICE candidate encryption failed — skipping")
                return
            }
            val encryptedCandidate = encrypted.encryptedData
            val encryptedKey = encrypted.encryptedKey
            val candidatePayload = CandidatePayload(
                encryptedCandidate,
                candidate.sdpMid,
                candidate.sdpMLineIndex
            )
            // With no current connection id, an empty string is sent instead.
            callManager.peerJSClient.sendCandidate(
                remotePeerId,
                candidatePayload,
                callManager.currentConnectionId ?: "",
                "media",
                encryptedKey
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            Log.e("CallManagerImpl", "Failed to send ICE candidate", e)
        }
    }
}
