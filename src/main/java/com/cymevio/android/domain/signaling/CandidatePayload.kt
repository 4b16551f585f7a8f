/*
 * Serializable candidate record; sdpMid and sdpMLineIndex may be omitted and default to null.
 */
package com.cymevio.android.domain.signaling

import kotlinx.serialization.Serializable

@Serializable
data class CandidatePayload(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
