package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.service.encryption.EncryptionService
import java.security.PrivateKey
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Seals and opens authenticated `callEnded` markers.
 *
 * The marker `callEnded:v2:<senderPeerId>:<receiverPeerId>:<callId>` (peer ids
 * truncated to [PEER_ID_SLICE_LENGTH] characters) is encrypted with a fresh AES
 * secret, and that secret is encrypted under the receiver's public key. The
 * receiver recovers the secret with its private key, decrypts the marker and
 * checks its prefix, version, receiver and sender fields before accepting the
 * call id.
 */
@Singleton
class CallEndedAuth @Inject constructor(
    private val encryptionService: EncryptionService
) {
    companion object {
        private const val TAG = "CallEndedAuth"
        /** Marker version; only markers with this version are accepted. */
        const val VERSION_V2 = "v2"
        /** Marker-tag prefix used by the receiver's shape check. */
        const val MARKER_PREFIX = "callEnded"
        /** Expected field count: `[callEnded, v2, senderPeerId, receiverPeerId, callId]`. */
        const val MARKER_FIELD_COUNT = 5
        /** Length of a call id. */
        const val CALL_ID_LENGTH = 12
        /** Number of peerId characters embedded in the marker. */
        const val PEER_ID_SLICE_LENGTH = 64

        /**
         * Validates a callId field shape: [CALL_ID_LENGTH] alphanumeric characters.
         */
        fun isValidCallId(callId: String?): Boolean {
            // Null and wrong-length input fail before the character scan. For example,
            // "a1B2c3D4e5F6" (12 ASCII letters and digits) passes.
            if (callId == null || callId.length != CALL_ID_LENGTH) return false
            val allowed = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
            return callId.all { it in allowed }
        }
    }

    /** Outbound sealed marker. */
    data class Sealed(
        /** The AES secret, encrypted under the receiver's public key. */
        val encryptedSecret: String,
        /** The marker, encrypted under the AES secret. */
        val encryptedMarker: String
    )

    /** Inbound result. */
    sealed class AuthResult {
        data class Authenticated(val callId: String) : AuthResult()
        data class Rejected(val reason: String) : AuthResult()
    }

    /**
     * Seals a `callEnded` marker for the wire. Returns null when [callId] is
     * empty, the encrypted marker is empty, or encryption fails.
     *
     * @param senderPeerId the local peer's peerId (this client).
     * @param receiverPeerId the remote peer's peerId (the receiver
     *   of the `callEnded`).
     * @param receiverPublicKeyHex the receiver's public key, used to
     *   encrypt the AES secret.
     * @param callId per-call-session identifier.
     */
    fun seal(
        senderPeerId: String,
        receiverPeerId: String,
        receiverPublicKeyHex: String,
        callId: String
    ): Sealed? {
        // An empty call id would produce a marker that ends in ':'; that marker would still open
        // as Authenticated with an empty id, so it is refused here.
        if (callId.isEmpty()) return null
        return try {
            // Step 1 — AES secret (transient, fresh per message).
            val boundaryKey = encryptionService.generateSecret()

            // Step 2 — build marker.
            val marker = buildMarker(senderPeerId, receiverPeerId, callId)

            // Step 3 — encrypt marker with the AES secret.
            val encryptedMarker = encryptionService.encryptAES(marker, boundaryKey, 5)
            // An empty ciphertext counts as a failure and is never sent.
            if (encryptedMarker.isEmpty()) return null

            // Step 4 — encrypt the AES secret under the receiver's
            // PUBLIC key. The receiver decrypts with its PRIVATE key.
            val encryptedSecret = encryptionService.encryptWithPublicKey(
                boundaryKey.toByteArray(Charsets.UTF_8),
                receiverPublicKeyHex
            )

            Sealed(encryptedSecret = encryptedSecret, encryptedMarker = encryptedMarker)
        } catch (e: Exception) {
            // Failures never throw to the caller; they show up only as this log line and a null
            // result.
            Log.w(TAG, "seal failed: ${e.message}")
            null
        }
    }

    /**
     * Opens an inbound `callEnded` packet. Receiver-side auth gate.
     *
     * @param secret the AES secret encrypted under the local public key.
     * @param messageData the marker encrypted under the AES secret.
     * @param senderPeerId the sender's peerId; must match the marker's sender field.
     * @param localPeerId the LOCAL peer's peerId (this device); must match the
     *   marker's receiver field.
     * @param localPrivateKey the local device's private key, used to recover
     *   the AES secret.
     */
    fun open(
        secret: String,
        messageData: String,
        senderPeerId: String,
        localPeerId: String,
        localPrivateKey: PrivateKey
    ): AuthResult {
        // Step 1 — decrypt the AES secret under the LOCAL private key.
        val boundaryKey: String = try {
            val boundaryKeyBytes = encryptionService.decryptWithPrivateKey(secret, localPrivateKey)
            // The secret travels as the UTF-8 bytes of the string made in seal, so both sides must
            // use the same charset.
            String(boundaryKeyBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Every failure here maps to one rejection, and the exception detail is dropped.
            return AuthResult.Rejected("RSA decrypt failed (sender used wrong public key or forged)")
        }

        // Step 2 — decrypt the marker with the recovered AES secret.
        val markerPlaintext: String = try {
            // The third argument must match the value seal passes to encryptAES, or the marker
            // will not decrypt.
            encryptionService.decryptAES(messageData, boundaryKey, 5)
        } catch (e: Exception) {
            return AuthResult.Rejected("AES decrypt of marker failed")
        }
        // A decrypt that returns an empty string without throwing is rejected the same way as one
        // that throws.
        if (markerPlaintext.isEmpty()) {
            return AuthResult.Rejected("AES decrypt of marker failed")
        }

        // Step 3 — parse marker shape: 5 fields,
        // first field === "callEnded", second field === "v2".
        val parts = markerPlaintext.split(":", limit = MARKER_FIELD_COUNT)
        // The limit keeps any colons after the fourth inside the call id field, so a marker with
        // fewer than five fields is rejected. A peer id that contains a colon shifts the later
        // fields, and the peer checks below then fail.
        if (parts.size != MARKER_FIELD_COUNT) {
            return AuthResult.Rejected("marker format invalid (expected $MARKER_FIELD_COUNT fields, got ${parts.size})")
        }
        if (parts[0] != MARKER_PREFIX) {
            return AuthResult.Rejected("marker format invalid (prefix mismatch)")
        }
        if (parts[1] != VERSION_V2) {
            return AuthResult.Rejected("marker format invalid (unsupported version ${parts[1]} — only $VERSION_V2 accepted)")
        }

        // Step 4 — receiver peerId prefix must match LOCAL peerId prefix,
        // so a marker addressed to another peer is rejected here.
        val localPeerIdPrefix = localPeerId.take(PEER_ID_SLICE_LENGTH)
        // The receiver field is checked before the sender. A marker sealed for a different device
        // is rejected even when its sender field matches.
        if (parts[3] != localPeerIdPrefix) {
            // Only the first 8 characters of each id go into the reason text.
            return AuthResult.Rejected("marker not bound to this device (expected receiver=${localPeerIdPrefix.take(8)}, got=${parts[3].take(8)})")
        }

        // Step 5 — sender peerId prefix in the marker must match the
        // sender peerId supplied by the caller.
        val senderPeerIdPrefix = senderPeerId.take(PEER_ID_SLICE_LENGTH)
        if (parts[2] != senderPeerIdPrefix) {
            return AuthResult.Rejected("marker sender mismatch (claimed=${parts[2].take(8)}, transport=${senderPeerIdPrefix.take(8)})")
        }

        return AuthResult.Authenticated(parts[4])
    }

    /**
     * Generates a fresh per-call session identifier of [CALL_ID_LENGTH] characters.
     */
    fun generateCallId(): String = encryptionService.generateSecret(
        CALL_ID_LENGTH
    )

    /**
     * Both sides cut peer ids to PEER_ID_SLICE_LENGTH characters, so ids that differ only after
     * the 64th character produce the same marker and pass the same checks.
     */
    private fun buildMarker(senderPeerId: String, receiverPeerId: String, callId: String): String {
        val sender = senderPeerId.take(PEER_ID_SLICE_LENGTH)
        val receiver = receiverPeerId.take(PEER_ID_SLICE_LENGTH)
        return "$MARKER_PREFIX:$VERSION_V2:$sender:$receiver:$callId"
    }
}
