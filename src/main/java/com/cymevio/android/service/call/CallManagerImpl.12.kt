package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.messaging.SignalingEncryptor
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
import org.json.JSONObject
import org.webrtc.SessionDescription

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val signalingEncryptor: SignalingEncryptor,
    private val signalingDecryptor: SignalingDecryptor
) : CallManager, WipeLifecycleListener {

    companion object {
        private const val TAG = "CallManagerImpl"
    }

    private val renegotiationMutex = Mutex()

    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Whether the current call uses video (passed on to renegotiation answers)
    @Volatile
    private var currentHasVideo: Boolean = false

    // The calling peer's ID, resolved from incoming signaling.
    @Volatile
    private var pendingCallerPeerId: String? = null

    // The resolved remote peer ID for the current call; preferred over pendingCallerPeerId.
    @Volatile
    private var resolvedRemotePeerId: String? = null

    private fun handleDcRenegotiationOffer(sdp: String, secret: String?) {
        scope.launch {
            // Serialize renegotiations
            renegotiationMutex.withLock {
                try {
                    if (sdp.isEmpty()) {
                        Log.w(TAG, "Empty SDP in nativeOffer")
                        return@launch
                    }
                    if (sdp.length > 65536 || sdp.contains('\u0000')) {
                        Log.w(TAG, "Rejected nativeOffer: SDP invalid (len=${sdp.length})")
                        return@launch
                    }
                    val decryptedSdp = if (signalingDecryptor.isEncrypted(sdp) && secret != null) {
                        signalingDecryptor.decryptSdp(sdp, secret) ?: run {
                            Log.e(TAG, "Failed to decrypt DC renegotiation offer SDP")
                            return@launch
                        }
                    } else {
                        Log.d(TAG, "DC renegotiation offer: accepting plaintext SDP (no secret)")
                        sdp
                    }

                    val offer = SessionDescription(SessionDescription.Type.OFFER, decryptedSdp)
                    val answer = webRTCClient.createAnswer(offer, currentHasVideo)

                    val callerNative = resolvedRemotePeerId ?: pendingCallerPeerId
                    if (callerNative == null) {
                        Log.e(TAG, "DC renegotiation answer aborted: no remote peer ID")
                        return@launch
                    }
                    val myPeerIdInfo = peerJSClient.getCurrentPeerId() ?: "unknown"

                    val callerX25519Key = peerIdGenerator.extractPublicKey(callerNative)
                    if (callerX25519Key == null) {
                        Log.e(TAG, "DC renegotiation answer aborted: peer encryption key unavailable")
                        return@launch
                    }

                    // Encrypt the answer SDP to the caller's key; never send it in plaintext.
                    val encryptedAnswer = signalingEncryptor.encryptSdp(answer.description, callerX25519Key)
                    if (encryptedAnswer == null) {
                        Log.e(TAG, "DC renegotiation answer SDP encryption failed — aborting to prevent plaintext leak")
                        return@launch
                    }
                    val finalSdp = encryptedAnswer.encryptedData
                    val finalSecret = encryptedAnswer.encryptedKey

                    val content = JSONObject().apply {
                        put("type", "nativeAnswer")
                        put("from", myPeerIdInfo)
                        put("sdp", finalSdp)
                        // Include secret only when a wrapped key is present
                        if (finalSecret != null) put("secret", finalSecret)
                    }
                    val msg = JSONObject().apply {
                        put("id", myPeerIdInfo)
                        put("username", JSONObject.NULL)
                        put("contents", content)
                    }.toString()
                    webRTCClient.sendDataChannelMessage(msg)
                    webRTCClient.checkAndExposeReceiverTracks()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to handle DC renegotiation offer", e)
                }
            }
        }
    }
}
