package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.model.RotationEvent
import com.cymevio.android.domain.model.RotationReason
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.SignalingStateProvider
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.PeerIdFormat
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.SignalingConfig
import com.cymevio.android.util.KeyFormatUtils
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-scoped wrapper around PeerJSClient that owns the signaling connection lifecycle.
 *
 * Handles peer ID generation, server rotation on DNS failure, and connection
 * state forwarding.
 */
@Singleton
class SignalingConnectionManager @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val userRepository: UserRepository,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val codeRotationProvider: CodeRotationProvider,
) : SignalingStateProvider, WipeLifecycleListener {

    companion object {
        private const val TAG = "SignalingConnectionManager"
    }

    @Volatile
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Peer ID registered for the current connection; cleared on disconnect or failure.
     */
    @Volatile
    var currentPeerId: String? = null
        private set

    /** Tracks whether the initial connect attempt has been made */
    private val hasAttemptedConnect = AtomicBoolean(false)

    /** Set by the rotation collector on the initial rotation event; checked once connected */
    private val needsIdentityCheck = AtomicBoolean(false)

    @Volatile
    private var stateCollectorJob: Job

    @Volatile
    private var rotationCollectorJob: Job

    /** The connect attempt launched by connect(); guarded by the lock in connect() */
    private var connectJob: Job? = null

    init {
        // Forward PeerJSClient connection state and handle deferred identity registration
        stateCollectorJob = scope.launch {
            peerJSClient.connectionState.collect { state ->
                _connectionState.value = state

                // The flag is cleared atomically, so one INITIAL event triggers at most one
                // identity check. The check suspends inside the collector, so the client's states
                // are not forwarded until it returns. Being a StateFlow, intermediate states may
                // be skipped.
                if (state == ConnectionState.CONNECTED && needsIdentityCheck.compareAndSet(true, false)) {
                    checkAndReregisterIdentity()
                }
            }
        }

        // Re-register with new peer ID when verification code rotates
        rotationCollectorJob = launchRotationCollector()
    }

    /**
     * Determines whether the received event represents a real rotation
     * that should trigger re-registration.
     */
    private fun shouldReregisterOnRotation(event: RotationEvent): Boolean = when (event.reason) {
        // INITIAL never re-registers directly. It defers an identity check to the next CONNECTED
        // state, when currentPeerId can be compared (the rotation collector runs it at once when
        // signaling is already connected).
        RotationReason.INITIAL -> {
            needsIdentityCheck.set(true)
            false
        }
        else -> peerJSClient.isConnected()
    }

    override val serverIndex: Int get() = SignalingConfig.serverIndex

    /**
     * Attempts to connect to the signaling server.
     * No-op if already connected or currently connecting.
     */
    fun connect() {
        // Lock-free fast path. The CONNECTING case is decided under the lock below.
        if (peerJSClient.isConnected()) return

        synchronized(this) {
            // An attempt still in flight (e.g. generating the peer ID) is not launched twice.
            if (connectJob?.isActive == true) return

            // The compareAndSet also marks the attempt. Only a repeat call made while the state is
            // CONNECTING returns early. A repeat after a drop or failure connects again.
            if (
                !hasAttemptedConnect.compareAndSet(false, true) &&
                _connectionState.value == ConnectionState.CONNECTING
            ) return

            // Launching into a cancelled scope runs nothing, so between destroy() and restart()
            // this call has no effect.
            connectJob = scope.launch {
                var connected = false
                try {
                    val peerId = generatePeerId()
                    if (peerId != null) {
                        currentPeerId = peerId
                        connected = connectToHosts(peerId)
                    } else {
                        Log.w(TAG, "Cannot connect: No user identity available yet")
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to connect to signaling server: ${e.message}", e)
                } finally {
                    // Runs on failure, a missing identity or cancellation, so a later connect() is
                    // not blocked by a stale attempt flag.
                    if (!connected) {
                        hasAttemptedConnect.set(false)
                        currentPeerId = null
                    }
                }
            }
        }
    }

    /**
     * Only an UnknownHostException somewhere in the cause chain moves on to the next host. Any
     * other error aborts the loop. The first host whose connect does not throw decides the result,
     * even if isConnected() then reports false.
     */
    private suspend fun connectToHosts(peerId: String): Boolean {
        var lastDnsFailure: Exception? = null
        SignalingConfig.getServerCandidates().forEachIndexed { index, host ->
            val serverUrl = SignalingConfig.getSignalingServerUrl(host)
            try {
                peerJSClient.connect(serverUrl, peerId)
                val connected = peerJSClient.isConnected()
                if (connected && index > 0) {
                    Log.w(TAG, "Connected using fallback signaling host: $host")
                }
                return connected
            } catch (e: Exception) {
                lastDnsFailure = e
                if (!e.containsUnknownHost()) throw e
                Log.w(TAG, "Signaling host DNS failed: $host, trying next host")
            }
        }
        // lastDnsFailure is null only when the candidate list is empty.
        throw lastDnsFailure ?: IllegalStateException("No signaling hosts available")
    }

    suspend fun suspendForBackground(): Boolean {
        val suspended = peerJSClient.suspendForBackground()
        // Clears the attempt flag so connect() registers again after returning from background.
        if (suspended) {
            hasAttemptedConnect.set(false)
            currentPeerId = null
        }
        return suspended
    }

    /**
     * Returns `true` if PeerJSClient reports CONNECTED state.
     */
    fun isConnected(): Boolean = peerJSClient.isConnected()

    /**
     * Checks whether the current peer ID matches the correct identity.
     * If stale (e.g. KeyStore key was recreated after wipe), re-registers
     * with the correct peer ID.
     */
    private suspend fun checkAndReregisterIdentity() {
        try {
            // With no user, the current registration is kept unchanged.
            val correctPeerId = generatePeerId() ?: return

            if (correctPeerId != currentPeerId) {
                peerJSClient.setReconnecting()
                peerJSClient.disconnect()
                hasAttemptedConnect.set(false)
                currentPeerId = correctPeerId

                SignalingConfig.getServerCandidates().forEachIndexed { index, host ->
                    val serverUrl = SignalingConfig.getSignalingServerUrl(host)
                    try {
                        peerJSClient.connect(
                            serverUrl,
                            correctPeerId
                        )
                        if (index > 0) {
                            Log.w(TAG, "Identity re-registration used fallback host: $host")
                        }
                        return
                    } catch (e: Exception) {
                        if (!e.containsUnknownHost()) throw e
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Identity check re-registration failed", e)
            // Non-DNS failures fall back to a fresh connect with whatever identity generatePeerId
            // now yields.
            reconnectWithCurrentIdentity()
        }
    }

    /**
     * Re-registers on the signaling server with the peer ID derived from the
     * rotated code. Returns `true` on success.
     */
    private suspend fun reregisterAfterRotation(): Boolean {
        // Any failure returns false rather than throwing, so the rotation collector can revert the
        // code.
        try {
            val newPeerId = generatePeerId() ?: return false

            peerJSClient.setReconnecting()
            peerJSClient.disconnect()
            hasAttemptedConnect.set(false)
            currentPeerId = newPeerId

            var lastDnsFailure: Exception? = null
            SignalingConfig.getServerCandidates().forEachIndexed { index, host ->
                val serverUrl = SignalingConfig.getSignalingServerUrl(host)
                try {
                    peerJSClient.connect(
                        serverUrl,
                        newPeerId
                    )
                    if (index > 0) {
                        Log.w(TAG, "Re-registration used fallback signaling host: $host")
                    }
                    // Only the first 8 characters of the peer ID are logged.
                    Log.i(TAG, "Re-registered with new peerId: ${newPeerId.take(8)}...")
                    return true
                } catch (e: Exception) {
                    lastDnsFailure = e
                    if (!e.containsUnknownHost()) throw e
                    Log.w(TAG, "Re-registration DNS failed: $host, trying next host")
                }
            }

            throw lastDnsFailure ?: IllegalStateException("No signaling hosts available for re-registration")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to re-register after rotation", e)
            return false
        }
    }

    /**
     * Re-registers with the current (reverted) identity after failed rotation.
     */
    private suspend fun reconnectWithCurrentIdentity() {
        try {
            // Called after revertLastRotation(), so the generated ID reflects the reverted code.
            val peerId = generatePeerId()
            if (peerId != null) {
                currentPeerId = peerId
                hasAttemptedConnect.set(false)

                SignalingConfig.getServerCandidates().forEachIndexed { index, host ->
                    val serverUrl = SignalingConfig.getSignalingServerUrl(host)
                    try {
                        peerJSClient.connect(serverUrl, peerId)
                        if (index > 0) {
                            Log.w(TAG, "Fallback reconnect used host: $host")
                        }
                        Log.i(TAG, "Reconnected with reverted identity: ${peerId.take(8)}...")
                        return
                    } catch (e: Exception) {
                        if (!e.containsUnknownHost()) throw e
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reconnect with reverted identity", e)
        }
    }

    /**
     * Cancels all coroutines and clears the connection identity.
     */
    fun destroy() {
        // Shares the lock with connect() and restart(), so no launch can interleave with
        // cancelling or replacing the scope.
        synchronized(this) {
            rotationCollectorJob.cancel()
            stateCollectorJob.cancel()
            scope.cancel()
            currentPeerId = null
            hasAttemptedConnect.set(false)
        }
    }

    /**
     * Creates a fresh scope and restarts state/rotation collectors.
     */
    private fun restart() {
        synchronized(this) {
            // A cancelled scope cannot launch again, so restart builds a new one. The field is
            // @Volatile for readers outside the lock.
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

            stateCollectorJob = scope.launch {
                peerJSClient.connectionState.collect { state ->
                    _connectionState.value = state

                    if (state == ConnectionState.CONNECTED && needsIdentityCheck.compareAndSet(true, false)) {
                        checkAndReregisterIdentity()
                    }
                }
            }
            rotationCollectorJob = launchRotationCollector()
        }
    }

    /**
     * Disconnect errors are only logged, so the wipe always reaches destroy().
     */
    override suspend fun onWipeStarting() {
        try {
            peerJSClient.disconnect()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting during wipe: ${e.message}", e)
        }
        hasAttemptedConnect.set(false)
        currentPeerId = null
        destroy()
    }

    override fun onWipeCompleted() {
        // Collectors resume only once the wipe is done, so no rotation or identity work runs
        // during it.
        restart()
    }

    /**
     * Generates the peer ID from the current user's identity and public key.
     */
    private suspend fun generatePeerId(): String? {
        val user = userRepository.getCurrentUser()
        if (user == null) {
            Log.e(TAG, "No user found - cannot generate peer ID")
            return null
        }

        val userHash = user.userHash
        val instanceName = user.instanceId
        var publicKeyHex = KeyFormatUtils.base64ToHex(user.publicKey)

        // Verify stored public key matches what's in Keystore; prefer the Keystore key.
        val keyAlias = cryptoKeyProvider.userKeyPrefix + user.instanceId
        val keystorePublicKey = cryptoKeyProvider.getPublicKey(keyAlias)
        if (keystorePublicKey != null) {
            val keystoreHex = KeyFormatUtils.bytesToHex(keystorePublicKey.encoded)
            if (keystoreHex != publicKeyHex) {
                if (BuildConfig.DEBUG) Log.e(TAG, "KEY MISMATCH: stored public key differs from Keystore — using Keystore key")
                publicKeyHex = keystoreHex
            }
        }

        // A length mismatch is only logged. The peer ID is still generated from the key.
        if (publicKeyHex.length != PeerIdFormat.PUBLIC_KEY_LENGTH) {
            Log.e(TAG, "Public key length mismatch: ${publicKeyHex.length} (expected ${PeerIdFormat.PUBLIC_KEY_LENGTH})")
        }

        return peerIdGenerator.generatePeerId(userHash, instanceName, publicKeyHex)
    }

    private fun launchRotationCollector() = scope.launch {
        codeRotationProvider.lastEvent.collect { event ->
            if (event == null) return@collect
            if (!shouldReregisterOnRotation(event)) {
                // Connected before the initial rotation: no CONNECTED state follows, so the peer
                // ID would keep the old user hash that contacts can no longer find.
                if (peerJSClient.isConnected() && needsIdentityCheck.compareAndSet(true, false)) {
                    checkAndReregisterIdentity()
                }
                return@collect
            }
            Log.i(TAG, "Code rotated (${event.reason}), re-registering on signaling server")
            val success = reregisterAfterRotation()
            if (success) {
                // The rotation is confirmed only after the server accepted the new peer ID.
                codeRotationProvider.confirmRotation()
                Log.i(TAG, "Re-registration succeeded, handshake confirmed")
            } else {
                // Reverting before reconnecting makes generatePeerId return the previous identity.
                codeRotationProvider.revertLastRotation()
                Log.w(TAG, "Re-registration failed, reverted to previous code — reconnecting with old identity")
                reconnectWithCurrentIdentity()
            }
        }
    }

    /**
     * Walks the whole cause chain, so an UnknownHostException wrapped by the client still counts
     * as a DNS failure.
     */
    private fun Exception.containsUnknownHost(): Boolean {
        var error: Throwable? = this
        while (error != null) {
            if (error is UnknownHostException) return true
            error = error.cause
        }
        return false
    }
}
