/*
 * Lists the failure causes that VerificationOutcome.Failure carries, each written by
 * kotlinx.serialization as the string in its @SerialName rather than its Kotlin name.
 * VerificationOutcomeSerializer nests that string under the "_0" key of a "failure" object, so
 * ICE_FAILED appears on the wire as {"failure":{"_0":"iceFailed"}}. Renaming a Kotlin case leaves
 * the encoded form unchanged. Editing a serial name changes both what is written and what can be
 * read back.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Failure reasons reported to the auditor.
 *
 * Wire format: each case is serialized under its `@SerialName`, so the
 * on-wire representation is independent of the Kotlin case names.
 */
@Serializable
enum class FailureClass {
    /**
     * Decoding matches these strings exactly and case-sensitively. Under default Json settings, an
     * incoming string that matches no serial name fails to decode instead of falling back to some
     * case.
     */
    @SerialName("timeout") TIMEOUT,
    @SerialName("peerOffline") PEER_OFFLINE,
    @SerialName("signalingDropped") SIGNALING_DROPPED,
    @SerialName("dataChannelClosed") DATA_CHANNEL_CLOSED,
    @SerialName("iceFailed") ICE_FAILED,
    @SerialName("codeRotationCollision") CODE_ROTATION_COLLISION,
    @SerialName("isVerifyingFlagStuck") IS_VERIFYING_FLAG_STUCK,
    @SerialName("unexpectedState") UNEXPECTED_STATE,
    @SerialName("internalError") INTERNAL_ERROR,
    @SerialName("pinFingerprintMismatch") PIN_FINGERPRINT_MISMATCH,
    @SerialName("pinPublicKeyMismatch") PIN_PUBLIC_KEY_MISMATCH,
    @SerialName("peerSenderNameHashMismatch") PEER_SENDER_NAME_HASH_MISMATCH,
    @SerialName("sidEpochSkewOutOfWindow") SID_EPOCH_SKEW_OUT_OF_WINDOW,
    @SerialName("malformedHexField") MALFORMED_HEX_FIELD,
    @SerialName("invalidUserHashFormat") INVALID_USER_HASH_FORMAT,
    @SerialName("pssSignatureVerifyFailed") PSS_SIGNATURE_VERIFY_FAILED,
    @SerialName("pssConfigError") PSS_CONFIG_ERROR,
    @SerialName("replayNonceAlreadySeen") REPLAY_NONCE_ALREADY_SEEN,
    @SerialName("replayNonceDuplicateInflight") REPLAY_NONCE_DUPLICATE_INFLIGHT,
    @SerialName("replayNonceAfterSuccess") REPLAY_NONCE_AFTER_SUCCESS,
    @SerialName("signingPrivateKeyUnavailable") SIGNING_PRIVATE_KEY_UNAVAILABLE,
    @SerialName("nonceGenerationFailed") NONCE_GENERATION_FAILED,
    /**
     * The serial name keeps "DB" in capitals, so wire strings are not a mechanical camelCase of
     * the Kotlin names; copy the exact string when matching it elsewhere.
     */
    @SerialName("peerInstanceNotFoundInDB") PEER_INSTANCE_NOT_FOUND_IN_DB,
    @SerialName("peerPublicKeyEmpty") PEER_PUBLIC_KEY_EMPTY,
    @SerialName("peerSecKeyConvertFailed") PEER_SEC_KEY_CONVERT_FAILED,
    @SerialName("outerEnvelopeBuildFailed") OUTER_ENVELOPE_BUILD_FAILED,
    @SerialName("peerIdResolutionFailed") PEER_ID_RESOLUTION_FAILED,
    @SerialName("dcSendReturnedFalseQueued") DC_SEND_RETURNED_FALSE_QUEUED,
    @SerialName("relayKeyStaleInPendingQueue") RELAY_KEY_STALE_IN_PENDING_QUEUE,
    @SerialName("peerNameHashEmptyAtReplay") PEER_NAME_HASH_EMPTY_AT_REPLAY,
    @SerialName("peerIdMalformed") PEER_ID_MALFORMED,
    @SerialName("verificationStuckCircuitBreakerActive") VERIFICATION_STUCK_CIRCUIT_BREAKER_ACTIVE,
    @SerialName("peerListUpdateBlockedDuringIceRestart") PEER_LIST_UPDATE_BLOCKED_DURING_ICE_RESTART,
    /**
     * Encoding uses the serial-name string, not the ordinal, so the position of a case in this
     * list has no effect on the encoded form.
     */
    @SerialName("networkInterfaceSwitchedMidAttempt") NETWORK_INTERFACE_SWITCHED_MID_ATTEMPT,
}
