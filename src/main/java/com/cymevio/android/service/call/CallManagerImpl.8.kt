package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.model.CallState
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.call.CallStateMachine.CallEvent
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.webrtc.CallPresenceMonitor
import com.cymevio.android.service.webrtc.CallQualityMonitor
import com.cymevio.android.service.webrtc.IceRestartManager
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCClient
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

@Singleton
class CallManagerImpl @Inject constructor(
    private val webRTCClient: WebRTCClient,
    private val peerJSClient: PeerJSClient,
    private val contactRepository: ContactRepository,
    private val peerPresenceManager: PeerPresenceManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val stateMachine: CallStateMachine,
    private val iceRestartManager: IceRestartManager,
    private val callQualityMonitor: CallQualityMonitor,
    private val callSetupTelemetry: CallSetupTelemetry
) : CallManager, WipeLifecycleListener {

    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _callState = MutableStateFlow(CallState())

    @Volatile private var durationTimerJob: Job? = null
    @Volatile private var callStartTime: Long = 0

    @Volatile
    private var iceDebounceJob: Job? = null

    @Volatile
    private var presenceMonitor: CallPresenceMonitor? = null

    // When each peer's last call ended, keyed by stableKeyForPeer.
    private val lastCallEndedAtMs = ConcurrentHashMap<String, Long>()

    private fun setupIceConnectionCallback() {
        webRTCClient.setIceConnectionCallback(object : WebRTCClient.IceConnectionCallback {
            override fun onIceConnectionFailed(state: RTCConnectionState) {
                // Only logged here. Escalation for a failed connection goes through the FAILED
                // branch of handleConnectionStateChange.
                Log.w(TAG, "ICE connection callback: $state")
            }

            override fun onIceConnectionRestored() {
                Log.i(TAG, "ICE connection restored")
                val contactId = stateMachine.getCurrentContactId()
                if (contactId != null) {
                    iceRestartManager.onIceRestartSuccess(contactId)
                }
                scope.launch {
                    // IceRestartSuccess is sent only while Reconnecting, so a restore reported in
                    // any other state does not change the call state.
                    if (stateMachine.state.value is CallStateMachine.CallState.Reconnecting) {
                        stateMachine.processEvent(CallEvent.IceRestartSuccess)
                    }
                }
            }
        })
    }

    private fun handleConnectionStateChange(state: RTCConnectionState) {
        val peerId = remotePeerIdForMonitor()
        if (peerId != null) {
            // Any state other than CONNECTED is reported to the monitor as not connected,
            // including DISCONNECTED during the debounce window.
            presenceMonitor?.iceDidChange(
                peerId = peerId,
                connected = state == RTCConnectionState.CONNECTED
            )
        }
        when (state) {
            RTCConnectionState.CONNECTED -> {
                // Cancels a pending DISCONNECTED debounce so a recovered drop never escalates to
                // reconnecting.
                iceDebounceJob?.cancel()
                iceDebounceJob = null
                callSetupTelemetry.mark("ice_connected")
                // ICE connected — clear the last-call-ended entry for this peer.
                val connectedPeerId = remotePeerIdForMonitor()
                if (connectedPeerId != null) lastCallEndedAtMs.remove(stableKeyForPeer(connectedPeerId))
                // Connecting and Ringing both become accepted on the first ICE connection. In
                // other states, apart from Reconnecting, no event is sent.
                when (stateMachine.state.value) {
                    is CallStateMachine.CallState.Connecting,
                    is CallStateMachine.CallState.Ringing -> {
                        stateMachine.processEvent(CallEvent.CallAccepted)
                    }
                    is CallStateMachine.CallState.Reconnecting -> {
                        val contactId = stateMachine.getCurrentContactId()
                        if (contactId != null) {
                            iceRestartManager.onIceRestartSuccess(contactId)
                        }
                        stateMachine.processEvent(CallEvent.IceRestartSuccess)
                    }
                    else -> {}
                }
            }
            // Only a connected call is debounced. If ICE comes back within 4 s, the CONNECTED
            // branch cancels this job and no ConnectionFailed is sent. The state is re-checked
            // after the delay in case the call ended or moved on meanwhile.
            RTCConnectionState.DISCONNECTED -> {
                if (stateMachine.isConnected()) {
                    // Wait 4 s before escalating to reconnecting; a short ICE drop
                    // may recover on its own in the meantime.
                    iceDebounceJob?.cancel()
                    iceDebounceJob = scope.launch {
                        delay(4_000)
                        if (stateMachine.isConnected()) {
                            Log.i(TAG, "ICE debounce elapsed (4000ms) — transitioning to RECONNECTING")
                            stateMachine.processEvent(CallEvent.ConnectionFailed)
                        }
                    }
                }
            }
            // FAILED skips the debounce: any pending timer is dropped and the failure is reported
            // at once.
            RTCConnectionState.FAILED -> {
                iceDebounceJob?.cancel()
                iceDebounceJob = null
                stateMachine.processEvent(CallEvent.ConnectionFailed)
            }
            else -> {}
        }
    }

    private fun startDurationTimer() {
        // Uses the state machine's own start time so the shown duration matches it. Wall-clock now
        // is the fallback when the state is not Connected.
        callStartTime = (stateMachine.state.value as? CallStateMachine.CallState.Connected)?.startTime
            ?: System.currentTimeMillis()

        // Any earlier timer is cancelled so only one loop writes the duration.
        durationTimerJob?.cancel()
        durationTimerJob = scope.launch {
            while (isActive) {
                // Whole seconds, truncated: 65_400 ms elapsed shows as 65.
                val duration = (System.currentTimeMillis() - callStartTime) / 1000
                _callState.update { it.copy(duration = duration) }
                delay(1000)
            }
        }
    }

    private fun stopDurationTimer() {
        durationTimerJob?.cancel()
        durationTimerJob = null
    }

    private fun startQualityMonitoring() {
        callQualityMonitor.start(webRTCClient, scope)
    }

    private suspend fun resolveRemotePeerId(contactId: String): String? {
        val contact = contactRepository.getContact(contactId)
        // A missing contact or a contact without a nameHash yields null, so no lookup by instance
        // name is tried.
        if (contact == null) {
            // Only the first 8 characters of ids and hashes are logged.
            Log.e(TAG, "Contact not found: ${contactId.take(8)}...")
            return null
        }
        val nameHash = contact.nameHash
        if (nameHash == null) {
            Log.e(TAG, "Contact has no nameHash: ${contactId.take(8)}...")
            return null
        }

        Log.d(
            TAG,
            "resolveRemotePeerId: contactId=${contactId.take(8)} nameHash=${nameHash.take(8)} instanceName=${contact.instanceName?.take(8)}"
        )

        val discoveredPeer = peerDiscoveryService.getDiscoveredPeerInternal(nameHash)
        Log.d(TAG, "resolveRemotePeerId: discovery by nameHash=${nameHash.take(8)} result=${discoveredPeer?.peerId?.take(8)}")
        if (discoveredPeer != null) {
            val presencePeer = peerPresenceManager.getOnlinePeer(nameHash)
            // When discovery and presence disagree on the peer id for the same nameHash, the
            // presence entry wins; discovery's id is returned only when presence has no entry or
            // agrees.
            if (presencePeer != null && presencePeer.peerId != discoveredPeer.peerId) {
                Log.w(
                    TAG,
                    "resolveRemotePeerId: discovery/presence mismatch — preferring presence=${presencePeer.peerId.take(8)} over discovery=${discoveredPeer.peerId.take(8)}"
                )
                return presencePeer.peerId
            }
            return discoveredPeer.peerId
        }

        // Lookup order after that: discovery by instance name, then presence by nameHash, then
        // presence by instance name. The first hit is returned.
        contact.instanceName?.let {
            val byInstance = peerDiscoveryService.getDiscoveredPeerByInstanceName(it)
            if (byInstance != null) return byInstance.peerId
        }

        val onlineByNameHash = peerPresenceManager.getOnlinePeer(nameHash)
        if (onlineByNameHash != null) {
            return onlineByNameHash.peerId
        }

        contact.instanceName?.let { instanceName ->
            val onlineByInstanceName = peerPresenceManager.getOnlinePeerByInstanceName(instanceName)
            if (onlineByInstanceName != null) {
                return onlineByInstanceName.peerId
            }
        }

        Log.w(TAG, "Contact not online - cannot initiate call: ${contactId.take(8)}...")
        return null
    }

    private suspend fun requireSignalingConnected() {
        // Returns at once when already connected. Otherwise it asks for a reconnect, then waits
        // for presence to report Connected.
        if (peerJSClient.isConnected()) return

        Log.w(TAG, "Signaling not connected — waiting up to ${SIGNALING_WAIT_TIMEOUT_MS}ms for reconnect")
        peerJSClient.ensureConnected()
        val recovered = withTimeoutOrNull(SIGNALING_WAIT_TIMEOUT_MS) {
            peerPresenceManager.connectionState.first { it is ConnectionState.Connected }
        }
        // After 8 s without Connected, the call attempt fails with CallException instead of
        // continuing without signaling.
        if (recovered == null) {
            Log.e(TAG, "Signaling wait timeout — WebSocket did not reconnect within ${SIGNALING_WAIT_TIMEOUT_MS}ms")
            throw CallException("Signaling server not connected. App must be in foreground with active signaling.")
        }
        Log.i(TAG, "Signaling reconnected — proceeding with call")
    }

    companion object {
        private const val TAG = "CallManagerImpl"
        private const val SIGNALING_WAIT_TIMEOUT_MS = 8_000L
    }

}
