package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.DataChannel

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val signalingEncryptor: SignalingEncryptor
) : CallManager, WipeLifecycleListener {

    @Volatile
    private var currentHasVideo = false

    @Volatile
    private var pendingCallerPeerId: String? = null

    @Volatile
    private var resolvedRemotePeerId: String? = null

    /**
     * Volatile so a reassigned scope is seen by later launches on any thread.
     */
    @Volatile
    private var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val renegotiationMutex = Mutex()

    /**
     * Sends a native offer with updated hasVideo flag via DataChannel.
     */
    private fun triggerVideoRenegotiation(intendedHasVideo: Boolean) {
        scope.launch {
            try {
                // A resolved remote ID is preferred; the pending caller ID is the fallback for
                // calls not yet resolved.
                val remotePeerId = resolvedRemotePeerId ?: pendingCallerPeerId
                if (remotePeerId == null) {
                    Log.w("CallManagerImpl", "Cannot renegotiate: no remote peer ID")
                    return@launch
                }
                // Waits up to 30 s for the DataChannel to open, because the offer travels over it;
                // on timeout the request is dropped with only a warning.
                if (webRTCClient.dataChannelState.value != DataChannel.State.OPEN) {
                    val opened = withTimeoutOrNull(30_000L) {
                        webRTCClient.dataChannelState
                            .first { it == DataChannel.State.OPEN }
                    }
                    if (opened == null) {
                        Log.w("CallManagerImpl", "Timed out waiting for DataChannel before renegotiation")
                        return@launch
                    }
                }
                // Serializes renegotiations so only one local offer is built and sent at a time.
                renegotiationMutex.withLock {
                    // Roll back any pending local offer
                    if (webRTCClient.hasLocalOffer()) {
                        webRTCClient.rollbackLocalDescription()
                    }

                    // Skip if the video state changed since this request was made
                    if (currentHasVideo != intendedHasVideo) {
                        return@launch
                    }
                    webRTCClient.enableVideoSync(intendedHasVideo)

                    // Create a new offer
                    val offer = webRTCClient.createRenegotiationOffer()
                    if (offer == null) {
                        Log.e("CallManagerImpl", "Failed to create renegotiation offer")
                        return@launch
                    }

                    // The same ID, or "unknown", fills both the envelope id and the from field.
                    val myPeerId = peerJSClient.currentPeerId ?: "unknown"

                    // Encrypt SDP for the remote peer
                    val remoteKey = peerIdGenerator.extractPublicKey(remotePeerId)
                    if (remoteKey == null) {
                        Log.e("CallManagerImpl", "Renegotiation aborted: peer encryption key unavailable")
                        return@launch
                    }
                    val encrypted = signalingEncryptor.encryptSdp(offer.description, remoteKey)
                    // A null result stops here, so the SDP is never sent unencrypted.
                    if (encrypted == null) {
                        Log.e("CallManagerImpl", "Renegotiation offer SDP encryption failed — aborting to prevent plaintext leak")
                        return@launch
                    }

                    val sdpValue = encrypted.encryptedData
                    val secretValue = encrypted.encryptedKey

                    val contents = JSONObject().apply {
                        put("type", "nativeOffer")
                        put("from", myPeerId)
                        put("sdp", sdpValue)
                        put("hasVideo", intendedHasVideo)
                        // The secret field is present only when the encryptor returned a key.
                        if (secretValue != null) put("secret", secretValue)
                    }

                    val json = JSONObject().apply {
                        put("id", myPeerId)
                        put("username", JSONObject.NULL)
                        put("contents", contents)
                    }

                    webRTCClient.sendDataChannelMessage(json.toString())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("CallManagerImpl", "Failed to trigger video renegotiation", e)
            }
        }
    }
}
