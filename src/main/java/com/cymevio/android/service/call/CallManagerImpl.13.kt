package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSMessageType
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.SessionDescription

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val signalingDecryptor: SignalingDecryptor,
    private val callSetupTelemetry: CallSetupTelemetry,
) : CallManager, WipeLifecycleListener {

    // Serializes handling of renegotiation answers.
    private val renegotiationMutex = Mutex()

    // CoroutineScope used by renegotiation and ICE candidate handlers.
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Handle renegotiation answer.
     * Decrypts the SDP if it is encrypted and a secret is known; otherwise the SDP is used as is.
     * Handling is serialized by [renegotiationMutex].
     */
    private fun handleDcRenegotiationAnswer(sdp: String, secret: String?) {
        scope.launch {
            renegotiationMutex.withLock {
                try {
                    if (sdp.isEmpty()) {
                        Log.w("CallManagerImpl", "Empty SDP in nativeAnswer")
                        return@withLock
                    }
                    if (sdp.length > 65536 || sdp.contains('\u0000')) {
                        Log.w("CallManagerImpl", "Rejected nativeAnswer: SDP invalid (len=${sdp.length})")
                        return@withLock
                    }

                    val plainSdp = if (signalingDecryptor.isEncrypted(sdp) && secret != null) {
                        signalingDecryptor.decryptSdp(sdp, secret)
                            ?: run {
                                // Drop the answer when decryption fails.
                                Log.e("CallManagerImpl", "Failed to decrypt DC renegotiation answer SDP")
                                return@withLock
                            }
                    } else {
                        Log.d("CallManagerImpl", "DC renegotiation answer: accepting plaintext SDP (no secret)")
                        sdp
                    }

                    // Gate on have-local-offer state.
                    // If we're not in have-local-offer, this answer is stale or duplicate.
                    if (!webRTCClient.hasLocalOffer()) {
                        Log.w("CallManagerImpl", "Ignoring renegotiation answer — not in have-local-offer (stale/duplicate)")
                        return@withLock
                    }

                    val sessionDesc = SessionDescription(
                        SessionDescription.Type.ANSWER,
                        plainSdp,
                    )
                    callSetupTelemetry.mark("sdp_answer_received")
                    webRTCClient.setRemoteDescription(sessionDesc)
                    // Check receiver tracks after renegotiation setRemoteDescription
                    webRTCClient.checkAndExposeReceiverTracks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e("CallManagerImpl", "Failed to handle DC renegotiation answer", e)
                    // Roll back the local offer on failure.
                    try {
                        webRTCClient.rollbackLocalDescription()
                    } catch (_: Exception) {
                        Log.w("CallManagerImpl", "Rollback after renegotiation failure also failed")
                    }
                }
            }
        }
    }

    /**
     * Handle ICE candidate received via the data channel.
     */
    private fun handleDcIceCandidate(candidateData: String, secret: String?) {
        scope.launch { processDcIceCandidate(secret, this@CallManagerImpl, candidateData) }
    }

    private suspend fun handleSignalingMessage(message: PeerJSServerMessage) {
        // Check if this is a call-control message
        if (message.payload?.type == "call-control") {
            handleCallControl(message)
            return
        }

        when (message.messageType()) {
            PeerJSMessageType.OFFER -> handleIncomingOffer(message)
            PeerJSMessageType.ANSWER -> handleIncomingAnswer(message)
            PeerJSMessageType.CANDIDATE -> handleIncomingCandidate(message)
            PeerJSMessageType.LEAVE -> handleRemoteLeave(message)
            PeerJSMessageType.ERROR -> handleSignalingError(message)
            PeerJSMessageType.EXPIRE -> handleExpire(message)
            else -> { /* Other and unknown types are ignored */ }
        }
    }

}
