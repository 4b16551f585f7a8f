package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.AttemptMutation
import com.cymevio.android.domain.model.auditor.AttemptStartCondition
import com.cymevio.android.domain.model.auditor.AttemptTrigger
import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.model.auditor.AuditorNetworkState
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.RelayKeyKind
import com.cymevio.android.domain.model.auditor.RelayKeySource
import com.cymevio.android.domain.model.auditor.TimeoutSource
import com.cymevio.android.domain.model.auditor.VerificationOutcome
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.model.auditor.VerificationStepResult
import java.util.UUID

/**
 * Auditor log API for recording verification attempts, their steps and their outcomes.
 */
interface VerificationAuditing {
    /**
     * Open a new attempt and return its `attemptId`.
     *
     * [startConditions] is the set of start conditions that collapsed into this attempt.
     * [codeRotationActive] is true when a code rotation was in progress as the attempt started.
     */
    fun attemptStarted(
        trigger: AttemptTrigger,
        network: AuditorNetworkState,
        codeRotationActive: Boolean,
        startConditions: Set<AttemptStartCondition>,
        skippedDuringPendingCount: Int,
    ): UUID

    /** Record whether the peer confirmed S4 for the attempt. */
    fun recordPeerS4Confirmed(attemptId: UUID, value: Boolean)

    /** Record the peer id hash prefix used for correlation. */
    fun recordPeerHashPrefix(attemptId: UUID, peerHashPrefix: String)

    /** Record which signaling server was used for this attempt. */
    fun recordSignalingServer(attemptId: UUID, server: String?)

    /** Record the seconds since the last foreground transition when the attempt started. */
    fun recordSecondsSinceForeground(attemptId: UUID, seconds: Long?)

    /** Record the low-power mode state when the attempt started. */
    fun recordLowPowerMode(attemptId: UUID, active: Boolean?)

    /** Set the correlation id from a peer S1 `sid`. */
    fun recordCorrelationFromSid(attemptId: UUID, sidHex: String)

    /** Append a step to the specified attempt. */
    fun record(
        kind: VerificationStepKind,
        result: VerificationStepResult,
        attemptId: UUID,
        network: AuditorNetworkState,
        relayKeySource: RelayKeySource?,
        dataChannelState: AuditorDataChannelState? = null,
    )

    /** Finalize an attempt as `succeeded`. */
    fun finishWithSuccess(
        attemptId: UUID,
        sentAttempts: Int = 0,
        firstS4ForThisPeer: Boolean = false,
        decryptionKeyUsed: RelayKeyKind? = null,
    )

    /** Close out an attempt as [VerificationOutcome.ABANDONED]. */
    fun attemptAbandoned(attemptId: UUID, networkAtEnd: AuditorNetworkState)

    /** Finalize an attempt with the given [outcome]. */
    fun attemptFinished(
        attemptId: UUID,
        outcome: VerificationOutcome,
        networkAtEnd: AuditorNetworkState,
        sentAttempts: Int,
        firstS4ForThisPeer: Boolean,
        decryptionKeyUsed: RelayKeyKind?,
        timeoutSource: TimeoutSource? = null,
    )

    /** Finalize an attempt as abandoned. */
    fun finishAbandoned(attemptId: UUID)

    /** Finalize an attempt as `failed` with a specific cause. */
    fun finishWithFailure(
        attemptId: UUID,
        cause: FailureClass,
        sentAttempts: Int = 0,
    )

    /** Finalize an attempt as `timedOut`. */
    fun finishWithTimeout(
        attemptId: UUID,
        sentAttempts: Int,
        circuitBreakerTripped: Boolean,
        source: TimeoutSource = TimeoutSource.HARD_TIMEOUT,
    )

    /** Record a state mutation that happened during the attempt. */
    fun recordMutation(mutation: AttemptMutation, attemptId: UUID)

    /**
     * Same inputs as the overload above, but the attempt id comes first. Implementations must
     * provide both.
     */
    fun recordMutation(attemptId: UUID, mutation: AttemptMutation)

    /**
     * Record the number of in-flight handshakes at the moment a new attempt starts.
     * No-op by default.
     *
     * @param attemptId the attempt being stamped.
     * @param count this device's active handshake count.
     */
    fun recordInFlightHandshakes(attemptId: UUID, count: Int) {}

    /**
     * Responder-side inbound pressure snapshot for the attempt. No-op by default.
     * [queueDepth] counts single-flight backlog jobs; [concurrentInFlight] counts overlapping work.
     */
    fun recordResponderInboundPressure(attemptId: UUID, queueDepth: Int, concurrentInFlight: Int) {}

    /**
     * Unlike attemptStarted, this takes no network state. Every argument has a default, so
     * startAttempt() opens an AUTO attempt with no start conditions, no active code rotation and
     * zero skipped starts.
     */
    fun startAttempt(
        trigger: AttemptTrigger = AttemptTrigger.AUTO,
        startConditions: Set<AttemptStartCondition> = emptySet(),
        codeRotationActive: Boolean = false,
        skippedDuringPendingCount: Int = 0,
    ): UUID

    /**
     * A lighter step record than record(): it has no step result, network state or data channel
     * state, and the relay key source and contact id may be omitted.
     */
    fun recordStep(
        attemptId: UUID,
        kind: VerificationStepKind,
        relayKeySource: RelayKeySource? = null,
        contactId: String? = null,
    )

    /**
     * Takes no count, so each call adds one occurrence for the given attempt.
     */
    fun bumpDataChannelClosedSends(attemptId: UUID)
}
