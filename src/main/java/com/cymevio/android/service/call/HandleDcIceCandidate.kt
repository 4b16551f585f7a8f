/*
 * Picks one of two parsing paths for a DataChannel candidate: the decryptor path only when a
 * secret exists and the decryptor recognises the data as encrypted, otherwise a JSON read with
 * defaults; both paths end in addIceCandidate.
 */
package com.cymevio.android.service.call

import android.util.Log

import java.util.concurrent.CancellationException

import org.json.JSONObject
import org.webrtc.IceCandidate

/**
 * Routes an ICE candidate that arrived over a DataChannel to
 * `webRTCClient.addIceCandidate`. Encrypted candidates are decrypted
 * with [secret]; anything else is parsed as plain JSON. Failures are
 * logged and ignored; cancellation is rethrown.
 */
internal suspend fun CallManagerImpl.handleDcIceCandidate(
    secret: String?,
    candidateData: String,
) {
    try {
        // A null secret forces the JSON path regardless of content.
        if (secret != null && signalingDecryptor.isCandidateEncrypted(candidateData)) {
            val parsed = signalingDecryptor.decryptAndParseCandidate(candidateData, secret)
            // A null decrypt result drops the candidate silently, without logging.
            if (parsed != null) {
                val candidate = IceCandidate(parsed.sdpMid, parsed.sdpMLineIndex, parsed.sdp)
                webRTCClient.addIceCandidate(candidate)
            }
        } else {
            try {
                val json = JSONObject(candidateData)
                // Missing fields fall back to defaults, so {"candidate":"x"} yields mid "0" and
                // index 0.
                val sdpMid = json.optString("sdpMid", "0")
                val sdpMLineIndex = json.optInt("sdpMLineIndex", 0)
                val sdp = json.optString("candidate", "")
                // An absent or empty candidate string is skipped.
                if (sdp.isNotEmpty()) {
                    val candidate = IceCandidate(sdpMid, sdpMLineIndex, sdp)
                    webRTCClient.addIceCandidate(candidate)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Logs only the length, never the content.
                Log.w("CallManagerImpl", "DC ICE candidate: not valid JSON, ignoring (length=${candidateData.length})")
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("CallManagerImpl", "Failed to handle DC ICE candidate", e)
    }
}
