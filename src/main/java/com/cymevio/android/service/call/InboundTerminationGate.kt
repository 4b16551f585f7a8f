package com.cymevio.android.service.call

/** Action value of an inbound reject. */
const val ACTION_REJECT = "reject"

/** Action value of an inbound cancel. */
const val ACTION_CANCEL = "cancel"

/**
 * Maps a [CallStateMachine.CallState] to the [InboundTerminationGate.MachineState] consumed by the
 * termination-gate predicates.
 */
fun callStateToMachineState(state: CallStateMachine.CallState): InboundTerminationGate.MachineState =
    when (state) {
        is CallStateMachine.CallState.Idle -> {
            InboundTerminationGate.MachineState.Idle
        }

        is CallStateMachine.CallState.Ringing -> {
            // Ringing is the only state that carries data, so the gate can tell outgoing ringing
            // from incoming. Because this when is an expression with no else, a new CallState
            // subtype fails to compile until it is mapped.
            InboundTerminationGate.MachineState.Ringing(isOutgoing = state.isOutgoing)
        }

        is CallStateMachine.CallState.Connecting -> {
            InboundTerminationGate.MachineState.Connecting
        }

        is CallStateMachine.CallState.Connected -> {
            InboundTerminationGate.MachineState.Connected
        }

        is CallStateMachine.CallState.Reconnecting -> {
            InboundTerminationGate.MachineState.Reconnecting
        }

        is CallStateMachine.CallState.Disconnected -> {
            InboundTerminationGate.MachineState.Disconnected
        }
    }
