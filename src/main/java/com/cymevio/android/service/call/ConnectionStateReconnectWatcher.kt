/*
 * Watches signaling connection states and, when the connection comes back while the call is in
 * Reconnecting, sends IceRestart to the state machine.
 */
package com.cymevio.android.service.call

import android.util.Log

import com.cymevio.android.domain.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

class ConnectionStateReconnectWatcher(
    private val callManager: CallManagerImpl
) : FlowCollector<ConnectionState> {

    override suspend fun emit(peerJSState: ConnectionState) {
        val currentState = callManager.stateMachine.state.value
        // CONNECTED outside Reconnecting, and every other state, is ignored.
        if (peerJSState == ConnectionState.CONNECTED && currentState is CallStateMachine.CallState.Reconnecting) {
            Log.i("CallManagerImpl", "PeerJS reconnected during grace period — restarting ICE restart")
            callManager.stateMachine.processEvent(CallStateMachine.CallEvent.IceRestart)
        }
    }
}
