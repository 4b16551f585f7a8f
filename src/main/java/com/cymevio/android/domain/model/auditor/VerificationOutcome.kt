package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.Serializable

/**
 * Per-attempt outcome of a verification.
 *
 * Serialized as a single-entry JSON object by [VerificationOutcomeSerializer].
 */
@Serializable(with = VerificationOutcomeSerializer::class)
sealed class VerificationOutcome {
    data object Success : VerificationOutcome()

    data class Failure(val cause: FailureClass) : VerificationOutcome()

    /**
     * This is distinct from Failure(FailureClass.TIMEOUT): it encodes as {"timeout":{}}, not
     * {"failure":{"_0":"timeout"}}.
     */
    data object Timeout : VerificationOutcome()

    data object Abandoned : VerificationOutcome()

    /**
     * The verification gave up after its circuit breaker tripped; kept
     * separate from [Abandoned] so the two can be told apart.
     */
    data object CircuitBreakerTripped : VerificationOutcome()
}
