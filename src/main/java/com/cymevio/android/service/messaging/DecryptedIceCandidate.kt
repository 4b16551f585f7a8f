package com.cymevio.android.service.messaging

/**
 * an ICE candidate after decryption.
 *
 * @property sdp the candidate's SDP line
 * @property sdpMid the candidate's media id
 * @property sdpMLineIndex the candidate's media line index
 */
data class DecryptedIceCandidate(
    val sdp: String,
    val sdpMid: String,
    val sdpMLineIndex: Int,
)
