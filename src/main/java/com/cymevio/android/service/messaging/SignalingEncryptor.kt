package com.cymevio.android.service.messaging

/**
 * Interface for encrypting outgoing signaling data.
 */
interface SignalingEncryptor {
    /**
     * Encrypts an SDP offer/answer using the recipient's public key.
     *
     * @param sdp The SDP string to encrypt
     * @param recipientPublicKeyHex The recipient's public key
     * @return The encrypted SDP with key exchange fields, or null if encryption fails
     */
    fun encryptSdp(sdp: String, recipientPublicKeyHex: String): EncryptedSignaling?

    /**
     * Encrypts an ICE candidate using the recipient's public key.
     *
     * @param candidate The candidate string to encrypt
     * @param recipientPublicKeyHex The recipient's public key
     * @return The encrypted candidate with key exchange fields, or null if encryption fails
     */
    fun encryptCandidate(candidate: String, recipientPublicKeyHex: String): EncryptedSignaling?
}
