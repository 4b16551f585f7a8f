/*
 * Ties the signaling and messaging services to whether the app process is in the foreground.
 * initialize registers this object with ProcessLifecycleOwner once and gives the background
 * coordinator a teardown callback. onStart launches a connect that starts the services, waits for
 * CONNECTED, then runs discovery. onStop cancels pending acks and that connect, and hands off to
 * the coordinator. connectNow, onStart and onStop share connectJob, and each new connect cancels
 * the previous one.
 */
package com.cymevio.android.service.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.messaging.AckTimeoutManager
import com.cymevio.android.service.messaging.MessageCleanupService
import com.cymevio.android.service.messaging.MessagingService
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingConnectionManager
import com.cymevio.android.service.signaling.SignalingRouter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Singleton
class AppLifecycleObserver @Inject constructor(
    private val signalingConnectionManager: SignalingConnectionManager,
    private val peerPresenceManager: PeerPresenceManager,
    private val peerDiscoveryService: PeerDiscoveryService,
    private val messagingService: MessagingService,
    private val signalingRouter: SignalingRouter,
    private val messageCleanupService: MessageCleanupService,
    private val codeRotationProvider: CodeRotationProvider,
    private val peerJSClient: PeerJSClient,
    private val ackTimeoutManager: AckTimeoutManager,
    private val backgroundCoordinator: BackgroundConnectionCoordinator,
) : DefaultLifecycleObserver {

    /**
     * SupervisorJob keeps one failed connect coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var isInitialized = false
    private var connectJob: Job? = null

    fun initialize() {
        if (isInitialized) return
        // Set before registering, so a repeated call returns without adding a second observer or
        // starting the coordinator again.
        isInitialized = true
        backgroundCoordinator.start {
            disconnectFromSignaling()
        }
        // Adding an observer replays the events up to the current state, so if the process is
        // already started, onStart runs here, after the coordinator has started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Unlike onStart, this neither notifies the coordinator nor calls
     * peerJSClient.ensureConnected.
     */
    fun connectNow() {
        connectJob?.cancel()
        connectJob = scope.launch {
            connectToSignaling()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        backgroundCoordinator.onEnteredForeground()
        connectJob?.cancel()
        connectJob = scope.launch {
            connectToSignaling()
            // Runs only after connectToSignaling returns, including when its 10-second wait times
            // out.
            peerJSClient.ensureConnected()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        ackTimeoutManager.cancelAll()
        connectJob?.cancel()
        backgroundCoordinator.onEnteredBackground()
    }

    private suspend fun connectToSignaling() {
        codeRotationProvider.start()
        signalingRouter.start()
        peerPresenceManager.start()
        signalingConnectionManager.connect()
        messagingService.startListening()
        messageCleanupService.start()
        peerDiscoveryService.start()

        // Wait up to 10 seconds for signaling to connect; give up on discovery otherwise.
        withTimeoutOrNull(10_000) {
            signalingConnectionManager.connectionState.first { it == ConnectionState.CONNECTED }
        } ?: return

        peerDiscoveryService.discoverNow()
        peerPresenceManager.refreshContactStatuses()
    }

    /**
     * Runs through the callback given to the coordinator in initialize.
     */
    private suspend fun disconnectFromSignaling() {
        // Only tear down the services if signaling actually suspended for background.
        val disconnected = signalingConnectionManager.suspendForBackground()
        if (!disconnected) return
        // Throws if the calling coroutine was cancelled during suspendForBackground, so the
        // services are not stopped.
        currentCoroutineContext().ensureActive()
        codeRotationProvider.stop()
        messageCleanupService.stop()
        messagingService.stopListening()
        peerDiscoveryService.stop()
        peerPresenceManager.stop()
    }
}
