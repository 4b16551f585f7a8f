package com.cymevio.android.service.call

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.WebRTCClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.PrivateKey
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class CallManagerImpl @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    val stateMachine: CallStateMachine,
    private val signalingEncryptor: SignalingEncryptor,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val sessionTokens: CallSessionTokenStore
) : CallManager, WipeLifecycleListener {

    @Volatile private var durationTimerJob: Job? = null
    @Volatile private var iceCandidateCollectorJob: Job? = null
    @Volatile private var signalingMessageCollectorJob: Job? = null
    @Volatile private var deferredSpeakerJob: Job? = null
    @Volatile private var remoteVideoTrackJob: Job? = null
    @Volatile private var dataChannelMessageCollectorJob: Job? = null
    private val expireRetryJob = AtomicReference<Job?>(null)
    private val expireRetried = AtomicBoolean(false)
    /** Debounce job for processing remote ICE candidates. */
    @Volatile private var iceDebounceJob: Job? = null
    /** ICE restart coroutine job. */
    @Volatile private var iceRestartJob: Job? = null
    /** Tracks the last ICE restart initiated by network switch (for 30s cooldown). */
    @Volatile private var lastNetworkSwitchIceRestart = 0L
    @Volatile private var scope = createScope()

    private val _callState = MutableStateFlow<CallState>(CallState.IDLE)

    /**
     * Cached private key. Cleared on wipe.
     */
    @Volatile
    private var cachedPrivateKey: PrivateKey? = null

    /**
     * Resolved peer ID for the outgoing call target.
     */
    @Volatile
    private var resolvedRemotePeerId: String? = null

    /**
     * Signaling connection ID for the current call.
     */
    @Volatile
    internal var currentConnectionId: String? = null

    /** Whether the current call has video enabled. */
    @Volatile
    private var currentHasVideo: Boolean = false

    /**
     * Presence monitor for the current call.
     */
    @Volatile
    internal var presenceMonitor: CallPresenceMonitor? = null

    /**
     * Pending job for video state changes.
     */
    @Volatile
    private var pendingVideoStateJob: Job? = null

    /**
     * Re-resolves the peer after fresh discovery and sends a new encrypted offer, keeping the
     * original callId. Throws CallException if the peer can't be resolved, its instance name
     * doesn't match the contact, its key is missing, or SDP encryption fails.
     */
    private suspend fun retryCallAfterExpire(contactId: String) {
        // Preserve the callId bound to the original peer so the retry
        // stays correlated with the original outbound attempt.
        val originalRemotePeerId = resolvedRemotePeerId
        // Must be read before resolvedRemotePeerId is overwritten and before clearOutbound drops
        // the old binding. Otherwise the original callId is lost. Falls back to the active callId
        // when no outbound one is recorded.
        val originalCallId = originalRemotePeerId?.let {
            sessionTokens.outboundCallId(it) ?: sessionTokens.activeCallId(it)
        }

        // Force fresh peer discovery before resolving the peer ID again
        peerDiscoveryService.discoverNow()

        // Re-resolve the target peer ID (will hit the fresh discovery result)
        val newRemotePeerId = resolveRemotePeerId(contactId)
            ?: throw CallException("Cannot resolve peer ID after retry discovery")

        // Verify instance identity binding on retry — the peer ID may have changed
        // between the original call and the retry.
        val expectedInstanceName = contactRepository.getContact(contactId)?.instanceName
        if (expectedInstanceName != null) {
            val newPeerInstanceName = peerIdGenerator.extractInstanceName(newRemotePeerId)
            // The check runs only when both names are known. A peer ID with no extractable
            // instance name, or a contact without one, passes.
            if (newPeerInstanceName != null && newPeerInstanceName != expectedInstanceName) {
                Log.w(TAG, "SECURITY: Retry peer instanceName mismatch — expected=${expectedInstanceName.take(8)}... got=${newPeerInstanceName.take(8)}...")
                throw CallException("Peer identity validation failed on retry")
            }
        }

        // Update the cached resolved peer ID.
        resolvedRemotePeerId = newRemotePeerId
        // The old binding is cleared only when the ID actually changed. If the same ID is
        // re-resolved, clearing would wipe the binding that setOutbound is about to restore.
        if (originalRemotePeerId != null && originalRemotePeerId != newRemotePeerId) {
            // The retry target differs from the original. Clear the stale binding
            // for the original peer ID before re-registering under the new one.
            sessionTokens.clearOutbound(originalRemotePeerId)
        }
        if (originalCallId != null) {
            // Re-bind the original callId to the new peer ID.
            sessionTokens.setOutbound(newRemotePeerId, originalCallId)
        }

        // Restart ICE candidate forwarding for the new remote peer ID.
        // The original startIceCandidateForwarding captured the old remotePeerId,
        // so forwarding must be re-bound to the resolved retry target.
        stopIceCandidateForwarding()
        // Stopped first so that only one forwarder runs, targeting the new peer ID.
        startIceCandidateForwarding(newRemotePeerId)

        // Create and send a fresh offer to the re-resolved peer
        val sdp = webRTCClient.createOffer()

        // SECURITY: Enforce E2E encryption on the resend path — no fallback.
        val recipientPublicKey = peerIdGenerator.extractPublicKey(newRemotePeerId)
            ?: throw CallException("Call aborted: peer encryption key unavailable after retry")
        val encrypted = signalingEncryptor.encryptSdp(
            sdp.description, recipientPublicKey
        ) ?: throw CallException("Call aborted: offer SDP encryption failed after retry")
        // Reuses the existing connection ID so the retry stays on the same signaling connection. A
        // new ID is generated and stored only when none exists.
        val connectionId = currentConnectionId ?: UUID.randomUUID().toString().also {
            currentConnectionId = it
        }

        peerJSClient.sendOffer(
            newRemotePeerId,
            encrypted.encryptedData,
            connectionId,
            "media",
            encrypted.encryptedKey,
            currentHasVideo,
            originalCallId
        )
    }

    /**
     * Check if SDP contains an active video media section (not rejected/recvonly).
     */
    private fun sdpHasActiveVideo(sdp: String): Boolean {
        // Inspects only the first m=video section. A later video section is ignored.
        val videoIdx = sdp.indexOf("m=video")
        if (videoIdx < 0) return false
        // Extract the text after m=video until the next m= or end
        val afterVideo = sdp.substring(videoIdx)
        // Strips both \n and \r so CRLF and LF line endings both work.
        val videoLine = afterVideo.substringBefore("\n").substringBefore("\r")
        // For example, "m=video 0 UDP/TLS/RTP/SAVPF 96" returns false.
        if (videoLine.startsWith("m=video 0 ")) return false // port 0 = rejected
        // Check for recvonly/inactive directives in the video section
        val videoSection = afterVideo.substring(0, afterVideo.indexOf("\r\nm=", 1).takeIf { it > 0 }
            ?: afterVideo.indexOf("\nm=", 1).takeIf { it > 0 }
            ?: afterVideo.length)
        return !videoSection.contains("a=recvonly") && !videoSection.contains("a=inactive")
    }

    private fun extractSdpMid(sdp: String): String? {
        val regex = Regex("a=mid:(\\S+)")
        // Takes the first a=mid anywhere in the SDP, not per media section. Returns null when
        // there is none.
        return regex.find(sdp)?.groupValues?.get(1)
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings.
     */
    private fun createScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Called before the wipe starts. Unregisters the network callback,
     * cancels the scope and clears all call state.
     */
    override suspend fun onWipeStarting() {
        // 1. Unregister the network callback
        unregisterNetworkSwitchCallback()

        // 2. Cancel scope and null out job references.
        //    The scope is recreated by onWipeCompleted().
        scope.cancel()
        presenceMonitor = null
        cachedPrivateKey = null
        durationTimerJob = null
        iceCandidateCollectorJob = null
        signalingMessageCollectorJob = null
        deferredSpeakerJob = null
        remoteVideoTrackJob = null
        dataChannelMessageCollectorJob = null
        pendingVideoStateJob = null
        iceRestartJob = null
        iceDebounceJob = null
        expireRetryJob.set(null)
        // Reset so the first call after the wipe may retry on expiry again.
        expireRetried.set(false)
        lastNetworkSwitchIceRestart = 0L

        // 3. Drop all session tokens (callId bindings).
        sessionTokens.clearAll()

        // 4. Reset UI state to IDLE immediately.
        _callState.value = CallState.IDLE
    }

    /**
     * Called after the wipe has finished.
     * Rebuilds the coroutine scope and restarts the observers.
     */
    override fun onWipeCompleted() {
        // Must happen before startObservers, because the old scope was cancelled in
        // onWipeStarting.
        scope = createScope()
        startObservers()
    }

    /**
     * Apply video encoder constraints when the current call has video.
     */
    private fun applyVideoEncoderConstraints() {
        if (!currentHasVideo) return // Audio-only call, no video encoder to constrain
        webRTCClient.applyVideoEncoderConstraints()
    }

    /**
     * ConnectivityManager callback detecting network transitions
     * (WiFi → Cellular, Cellular → WiFi) during active calls.
     */
    @Volatile
    private var networkSwitchCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkSwitchCallback() {
        // Unregister any previous callback before creating a new one to prevent leak
        unregisterNetworkSwitchCallback()

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return

        // Per registration, -1 means unknown. The first capabilities update only records the
        // starting transport.
        val lastTransport = AtomicInteger(-1)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: android.net.Network, capabilities: android.net.NetworkCapabilities) {
                val currentTransport = when {
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> android.net.NetworkCapabilities.TRANSPORT_WIFI
                    capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> android.net.NetworkCapabilities.TRANSPORT_CELLULAR
                    else -> -1
                }
                val prevTransport = lastTransport.get()
                // A switch counts only with a known previous transport, a different current one,
                // and a call in progress.
                if (prevTransport != -1 && prevTransport != currentTransport && currentCallInfo?.direction != null) {
                    Log.i(TAG, "Network switch detected: transport $prevTransport → $currentTransport")
                    // The new transport is recorded before the cooldown check. A suppressed switch
                    // still becomes the baseline for the next comparison.
                    lastTransport.set(currentTransport)
                    val now = System.currentTimeMillis()
                    // 30 s cooldown. With a restart at 10_000 ms, a switch at 35_000 is ignored
                    // (25_000 < 30_000), while one at 40_000 restarts.
                    if (now - lastNetworkSwitchIceRestart < 30_000L) return
                    lastNetworkSwitchIceRestart = now
                    val iceJob = scope.launch {
                        try {
                            // ICE restart after network switch
                            // Guard: only restart if connection is established. Short delay for network stabilization.
                            kotlinx.coroutines.delay(200)
                            // Re-checked after the delay because the call may have ended or left
                            // Connected in the meantime.
                            if (currentCallInfo == null || stateMachine.state !is CallStateMachine.CallState.Connected) {
                                return@launch
                            }
                            try {
                                webRTCClient.restartIce()
                                Log.i(TAG, "ICE restart initiated after network switch")
                            } catch (e: Exception) {
                                Log.e(TAG, "ICE restart failed: ${e.message}")
                            }
                        } finally {
                            // Cleared only if this is still the tracked job. A newer restart may
                            // already have replaced the reference.
                            if (iceRestartJob === coroutineContext[Job]) {
                                iceRestartJob = null
                            }
                        }
                    }
                    iceRestartJob = iceJob
                } else {
                    lastTransport.set(currentTransport)
                }
            }

            override fun onLost(network: android.net.Network) {
                // Active network dropped; only logged here.
                Log.w(TAG, "Active network lost during call (A-4)")
            }
        }
        // Stored before registering so unregisterNetworkSwitchCallback can always find it.
        networkSwitchCallback = callback

        val request = NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Listens to every network with INTERNET capability without requesting one. Wi-Fi and
        // cellular both report here.
        cm.registerNetworkCallback(request, callback)
    }

    private fun unregisterNetworkSwitchCallback() {
        val callback = networkSwitchCallback ?: return
        // Nulled before unregistering so repeated calls are no-ops. Exceptions, such as
        // unregistering a callback the system doesn't hold, are swallowed.
        networkSwitchCallback = null
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            // Ignored
        }
    }

    companion object {
        private const val TAG = "CallManagerImpl"

        /**
         * Determines whether a disconnect should notify the remote peer via VoIP hangup.
         *
         * Cases:
         * - LOCAL_HANGUP / REMOTE_HANGUP / REJECTED → never (explicit user action)
         * - other reasons in Connecting → true; in Ringing → only for outgoing calls
         * - other reasons in Idle/Connected/Reconnecting/Disconnected → false
         */
        internal fun shouldNotifyPeerOnDisconnect(
            oldState: CallStateMachine.CallState,
            reason: CallStateMachine.DisconnectReason
        ): Boolean {
            // The inner when has no else. A new CallState subtype therefore fails to compile until
            // it is classified here.
            return when (reason) {
                CallStateMachine.DisconnectReason.LOCAL_HANGUP,
                CallStateMachine.DisconnectReason.REMOTE_HANGUP,
                CallStateMachine.DisconnectReason.REJECTED -> false

                else -> when (oldState) {
                    is CallStateMachine.CallState.Connecting -> true
                    is CallStateMachine.CallState.Ringing -> oldState.isOutgoing
                    is CallStateMachine.CallState.Idle,
                    is CallStateMachine.CallState.Connected,
                    is CallStateMachine.CallState.Reconnecting,
                    is CallStateMachine.CallState.Disconnected -> false
                }
            }
        }
    }
}
