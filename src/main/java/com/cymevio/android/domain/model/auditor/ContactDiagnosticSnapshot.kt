package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ContactDiagnosticSnapshot(
    val peerHashPrefix: String,
    val trustStage: TrustStage,
    /** Only whether a pinned public key exists; never the key itself. */
    val hasPinnedPublicKey: Boolean,
    val hasRelayKey: Boolean,
    val hasLastAck: Boolean,
    val lastAckSecondsAgo: Long? = null,
    val peerBirthSecondsAgo: Long? = null,
    val problems: String? = null,
    /** Always written, even when it holds the default. */
    @EncodeDefault
    val dataChannelState: AuditorDataChannelState = AuditorDataChannelState.UNKNOWN,
    val peerVisibleInDiscovery: Boolean? = null
)
