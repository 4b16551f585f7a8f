/*
 * Passes data channel open and close events to the presence monitor for the current remote peer,
 * and drops every state while there is no remote peer. An open goes through ensurePresenceMonitor,
 * but a close is passed on only when presenceMonitor is already set.
 */
package com.cymevio.android.service.call

import kotlinx.coroutines.flow.FlowCollector

import org.webrtc.DataChannel

class DataChannelStateObserver(
    private val callManager: CallManagerImpl
) : FlowCollector<DataChannel.State?> {

    override suspend fun emit(state: DataChannel.State?) {
        val peer = callManager.remotePeerIdForMonitor() ?: return
        when (state) {
            DataChannel.State.OPEN -> callManager.ensurePresenceMonitor().dataChannelDidOpen(peer)
            DataChannel.State.CLOSED -> {
                callManager.presenceMonitor?.dataChannelDidClose(peer)
            }
            else -> Unit
        }
    }
}
