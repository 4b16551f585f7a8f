package com.cymevio.android.domain.model.auditor

import com.cymevio.android.domain.model.auditor.serializers.IsoInstantSerializer
import com.cymevio.android.domain.model.auditor.serializers.UuidStringSerializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * One verification attempt, including the metadata describing how the
 * attempt was initiated.
 *
 * Field order defines the serialized element indices.
 */
@Serializable
data class VerificationAttempt(
    @Serializable(with = UuidStringSerializer::class)
    val attemptId: UUID,
    @Serializable(with = IsoInstantSerializer::class)
    val startedAt: Instant,
    val triggerSource: AttemptTrigger,
    /** Final attempt outcome. */
    @Serializable(with = VerificationOutcomeSerializer::class)
    val outcome: VerificationOutcome,
    val totalDurationMs: Long,
    val codeRotationActive: Boolean,
    val networkAtStart: AuditorNetworkState,
    val networkAtEnd: AuditorNetworkState,
    /** Conditions observed at attempt start. */
    val startConditions: Set<AttemptStartCondition>,
    /** Mutation labels. */
    val mutations: Set<AttemptMutation>,
    val decryptionKeyUsed: RelayKeyKind? = null,
    val sentAttemptsAtEnd: Int,
    val skippedDuringPendingCountAtStart: Int,
    val firstS4ForThisPeer: Boolean,
    /** Ordered list of steps that occurred. */
    val steps: List<VerificationStep>,
    /** Hash prefix identifying the peer. */
    val peerHashPrefix: String? = null,
    val correlationToken: String? = null,
    /** Attempt index within the session. */
    val attemptIndexInSession: Int? = null,
    /** Hostname of the signaling server for this attempt. */
    val signalingServer: String? = null,
    /** Whether this peer was S4-confirmed. */
    val peerWasS4Confirmed: Boolean? = null,
    /**
     * Count of sends on a data channel that closed mid-send.
     * Always encoded, even when it holds the default 0.
     */
    @EncodeDefault
    val dataChannelClosedSendAttempts: Int = 0,
    /** Seconds elapsed since the app was last in the foreground; null when unknown. */
    val secondsSinceForeground: Long? = null,
    /** Whether power-save mode was active at attempt start; null when unknown. */
    val lowPowerModeActive: Boolean? = null,
    val timeoutSource: TimeoutSource? = null,
    val inFlightHandshakesAtArm: Int? = null,
    val responderQueueDepthAtArm: Int? = null,
    val responderConcurrentOffersInFlight: Int? = null,
)
