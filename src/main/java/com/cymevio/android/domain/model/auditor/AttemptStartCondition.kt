/*
 * Values describing the state an attempt started under; each is serialized as its camelCase
 * SerialName, so an unlisted name in input fails decoding.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Conditions present when the attempt was scheduled.
 */
@Serializable
enum class AttemptStartCondition {
    @SerialName("circuitBreakerActive") CIRCUIT_BREAKER_ACTIVE,
    @SerialName("dataChannelIdleDisconnected") DATA_CHANNEL_IDLE_DISCONNECTED,
    @SerialName("inCallMode") IN_CALL_MODE,
    @SerialName("peerRecentlyRemoved") PEER_RECENTLY_REMOVED,
    @SerialName("partOfColdStartBatch") PART_OF_COLD_START_BATCH,
    @SerialName("handshakePendingAlready") HANDSHAKE_PENDING_ALREADY,
    /**
     * The serialized name keeps an "is" prefix that the constant name drops.
     */
    @SerialName("isReplayOfBufferedRelayKey") IS_REPLAY_OF_BUFFERED_RELAY_KEY,
}
