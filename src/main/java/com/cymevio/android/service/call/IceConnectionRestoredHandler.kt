package com.cymevio.android.service.call

/**
 * Processes the IceRestartSuccess event once the WebRTC connection is restored.
 */
internal class IceConnectionRestoredHandler(private val callManager: CallManagerImpl) {

    suspend fun execute() {
        // This only forwards the event; CallStateMachine decides the transition.
        callManager.stateMachine.processEvent(CallStateMachine.CallEvent.IceRestartSuccess)
    }
}
