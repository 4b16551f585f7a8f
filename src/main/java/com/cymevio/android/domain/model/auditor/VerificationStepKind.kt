/*
 * Lists the step kinds that a verification attempt can log. Each constant is serialized under its
 * camelCase @SerialName, not under the constant name, so those strings are the stored format.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class VerificationStepKind {
    @SerialName("attemptStarted") ATTEMPT_STARTED,
    @SerialName("peerIdResolveRequested") PEER_ID_RESOLVE_REQUESTED,
    @SerialName("peerIdResolved") PEER_ID_RESOLVED,
    @SerialName("pinnedPeerIdResolved") PINNED_PEER_ID_RESOLVED,
    @SerialName("nameHashRemap") NAME_HASH_REMAP,
    @SerialName("connectionAttempted") CONNECTION_ATTEMPTED,
    @SerialName("dataChannelOpen") DATA_CHANNEL_OPEN,
    @SerialName("dataChannelReopenedAfterIdle") DATA_CHANNEL_REOPENED_AFTER_IDLE,
    @SerialName("s3Reached") S3_REACHED,
    @SerialName("s3ReachedSuppressedAlreadyPending") S3_REACHED_SUPPRESSED_ALREADY_PENDING,
    @SerialName("s4Reached") S4_REACHED,
    @SerialName("verifyOfferSent") VERIFY_OFFER_SENT,
    @SerialName("verifyOfferReceived") VERIFY_OFFER_RECEIVED,
    @SerialName("verifyAckSent") VERIFY_ACK_SENT,
    @SerialName("verifyAckReceived") VERIFY_ACK_RECEIVED,
    @SerialName("relayKeyReceived") RELAY_KEY_RECEIVED,
    @SerialName("relayKeySent") RELAY_KEY_SENT,
    @SerialName("relayKeyQueuedPending") RELAY_KEY_QUEUED_PENDING,
    @SerialName("relayKeyFlushedFromPending") RELAY_KEY_FLUSHED_FROM_PENDING,
    @SerialName("pendingKeyExchangeBuffered") PENDING_KEY_EXCHANGE_BUFFERED,
    @SerialName("pendingKeyExchangeReplayed") PENDING_KEY_EXCHANGE_REPLAYED,
    @SerialName("t1HashElevation") T1_HASH_ELEVATION,
    @SerialName("t4aHandshakeStarted") T4A_HANDSHAKE_STARTED,
    @SerialName("keyContinuityRotationApplied") KEY_CONTINUITY_ROTATION_APPLIED,
    @SerialName("epochDayRolloverRegen") EPOCH_DAY_ROLLOVER_REGEN,
    @SerialName("softRetryFired") SOFT_RETRY_FIRED,
    @SerialName("circuitBreakerTripped") CIRCUIT_BREAKER_TRIPPED,
    @SerialName("coldStartSweepFired") COLD_START_SWEEP_FIRED,
    /**
     * The order of constants has no effect on the serialized names, but it does fix each
     * constant's ordinal.
     */
    @SerialName("completed") COMPLETED,
    @SerialName("retried") RETRIED,
    @SerialName("gaveUp") GAVE_UP,
}
