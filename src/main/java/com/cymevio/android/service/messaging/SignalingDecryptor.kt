package com.cymevio.android.service.messaging

/**
 * Interface for decrypting incoming signaling data.
 */
interface SignalingDecryptor {
    /**
     * Decrypts an incoming SDP offer/answer.
     *
     * @param encryptedSdp The encrypted SDP
     * @param encryptedKey The encrypted session key
     * @return The decrypted SDP string
     */
    suspend fun decryptSdp(encryptedSdp: String, encryptedKey: String?): String?

    /**
     * Decrypts an incoming ICE candidate.
     *
     * @param encryptedCandidate The encrypted candidate
     * @param encryptedKey The encrypted session key
     * @return The decrypted candidate string
     */
    suspend fun decryptCandidate(encryptedCandidate: String, encryptedKey: String?): String?

    /**
     * Decrypts an incoming ICE candidate and returns its fields.
     */
    suspend fun decryptAndParseCandidate(encryptedCandidate: String, encryptedKey: String?): DecryptedIceCandidate?

    /**
     * Checks if an SDP string appears to be encrypted.
     */
    fun isEncrypted(sdp: String): Boolean

    /**
     * Checks if a candidate string appears to be encrypted.
     */
    fun isCandidateEncrypted(candidate: String): Boolean
}
