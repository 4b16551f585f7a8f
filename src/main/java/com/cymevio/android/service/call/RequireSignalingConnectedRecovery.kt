/*
 * Suspends the caller until the PeerJS connection state flow emits CONNECTED, then returns it; if
 * the flow completes first, first throws.
 */
package com.cymevio.android.service.call

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.first

/**
 * Waits until the PeerJS connection is established.
 */
internal class RequireSignalingConnectedRecovery(private val callManager: CallManagerImpl) {

    suspend fun recover(): ConnectionState {
        return callManager.peerJSClient.connectionState
                .first { it == ConnectionState.CONNECTED }
    }
}
