package com.cymevio.android.domain.signaling

import kotlinx.serialization.Serializable

/**
 * PeerJS wire-protocol envelope. Every field is optional and defaults to null.
 */
@Serializable
data class PeerJSPayload(
    val sdp: SdpPayload? = null,
    val candidate: CandidatePayload? = null,
    val type: String? = null,
    val connectionId: String? = null,
    val browser: String? = null,
    val msg: String? = null,
    val label: String? = null,
    val reliable: Boolean? = null,
    val serialization: String? = null,
    val hasVideo: Boolean? = null,
    val data: String? = null,
    val correlationId: String? = null,
    val callId: String? = null
)
