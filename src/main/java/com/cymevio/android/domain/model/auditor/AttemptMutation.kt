/*
 * Enum values recorded for an attempt; kotlinx.serialization encodes and decodes each one by its
 * camelCase SerialName, not by its constant name.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Side effects applied to live state during an attempt.
 */
@Serializable
enum class AttemptMutation {
    /**
     * A constant can be renamed without affecting stored data as long as its SerialName string
     * stays the same.
     */
    @SerialName("ownPeerIdRotated") OWN_PEER_ID_ROTATED,
    @SerialName("keyContinuityRotationApplied") KEY_CONTINUITY_ROTATION_APPLIED,
    @SerialName("peerIdRemapped") PEER_ID_REMAPPED,
    @SerialName("epochDayCrossed") EPOCH_DAY_CROSSED,
    @SerialName("publicKeyCacheInvalidated") PUBLIC_KEY_CACHE_INVALIDATED,
    @SerialName("rotationRevertedAfterSuccess") ROTATION_REVERTED_AFTER_SUCCESS,
    @SerialName("networkInterfaceSwitched") NETWORK_INTERFACE_SWITCHED,
    @SerialName("retryTaskCancelledExternally") RETRY_TASK_CANCELLED_EXTERNALLY,
    @SerialName("appBackgrounded") APP_BACKGROUNDED,
    @SerialName("signalingBridgeBlockedDuringIceRestart") SIGNALING_BRIDGE_BLOCKED_DURING_ICE_RESTART,
    @SerialName("actorTurnIsolationViolated") ACTOR_TURN_ISOLATION_VIOLATED,
}
