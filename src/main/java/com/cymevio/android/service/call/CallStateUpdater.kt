/*
 * Hands each state that the call state machine reports to the call manager to apply.
 */
package com.cymevio.android.service.call

class CallStateUpdater(
    private val callManager: CallManagerImpl
) {
    suspend operator fun invoke(machineState: CallStateMachine.CallState) {
        callManager.updateCallStateFromMachine(machineState)
    }
}
