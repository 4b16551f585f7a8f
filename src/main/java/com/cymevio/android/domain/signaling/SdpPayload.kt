/*
 * Pairs an SDP text with its type string; the companion constants give the offer and answer
 * values.
 */
package com.cymevio.android.domain.signaling

import kotlinx.serialization.Serializable

@Serializable
data class SdpPayload(
    val type: String,
    val sdp: String
) {
    companion object {
        const val TYPE_OFFER = "offer"
        const val TYPE_ANSWER = "answer"
    }
}
