/*
 * Serializable record of one verification-attempt step: kind, result, ms since attempt start,
 * network state, and optional relay-key and channel details.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.Serializable

@Serializable
data class VerificationStep(
    val kind: VerificationStepKind,
    val result: VerificationStepResult,
    val elapsedMsSinceAttemptStart: Long,
    val networkState: AuditorNetworkState,
    val relayKeySource: RelayKeySource? = null,
    val dataChannelState: AuditorDataChannelState? = null,
)
