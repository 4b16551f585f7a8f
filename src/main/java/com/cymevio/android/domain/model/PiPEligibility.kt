package com.cymevio.android.domain.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Aggregate eligibility snapshot for the call screen to drive whether the
 * user may enter PiP and whether PiP should auto-enter on Home.
 */
data class PiPEligibility(
    val canPresent: Boolean,
    val canAutoStart: Boolean
) {
    /**
     * eligibilityFlow emits nothing until both callState and quality have emitted at least once,
     * because combine waits for a value from each.
     */
    companion object {
        /** Default where neither presenting nor auto-starting PiP is allowed. */
        val INELIGIBLE = PiPEligibility(canPresent = false, canAutoStart = false)

        /**
         * Derive eligibility from the raw call inputs. canPresent requires the call to be
         * in progress with remote video enabled; canAutoStart additionally requires the
         * connection quality to not be critical.
         */
        fun derive(
            status: CallStatus,
            isRemoteVideoEnabled: Boolean,
            quality: ConnectionQuality
        ): PiPEligibility {
            // Every status other than IN_CALL gives false, even with remote video on.
            val canPresent = status == CallStatus.IN_CALL && isRemoteVideoEnabled
            // canAutoStart implies canPresent. For example, IN_CALL with video on and CRITICAL
            // quality gives canPresent true and canAutoStart false.
            val canAutoStart = canPresent && quality != ConnectionQuality.CRITICAL
            return PiPEligibility(canPresent = canPresent, canAutoStart = canAutoStart)
        }

        /**
         * Build a [Flow] that emits a [PiPEligibility] whenever the call state or the
         * connection quality changes. Uses [combine] + [distinctUntilChanged] so only
         * meaningful transitions propagate.
         */
        fun eligibilityFlow(
            callState: Flow<CallState>,
            quality: Flow<ConnectionQuality>
        ): Flow<PiPEligibility> =
            combine(callState, quality) { state, q ->
                derive(state.status, state.isRemoteVideoEnabled, q)
            }.distinctUntilChanged()
    }
}
