/*
 * Exposes the PeerJS client's current signaling server and connection status as a
 * SignalingServerProvider, reading both from the client's state values on each access.
 */
package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.SignalingServerProvider
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PeerJSSignalingServerProvider @Inject constructor(
    private val client: PeerJSClient,
) : SignalingServerProvider {

    override val currentServer: String get() = client.currentSignalingServer.value

    /**
     * Any connection state other than CONNECTED reports false.
     */
    override val isConnected: Boolean? get() =
        client.connectionState.value == ConnectionState.CONNECTED
}
