/*
 * Encrypts outgoing SDP and ICE candidate strings for one recipient: a fresh secret from the
 * encryption service encrypts the text with AES, and the secret itself is encrypted with the
 * recipient's public key. Both public methods share one private helper and differ only in their
 * log message, turning any thrown Exception into a null result.
 */
package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.service.encryption.EncryptionService
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SignalingEncryptorImpl @Inject constructor(
    private val encryptionService: EncryptionService
) : SignalingEncryptor {

    companion object {
        private const val TAG = "SignalingEncryptor"
    }

    override fun encryptSdp(sdp: String, recipientPublicKeyHex: String): EncryptedSignaling? {
        return try {
            encrypt(sdp, recipientPublicKeyHex)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encrypt SDP: ${e.message}", e)
            null
        }
    }

    override fun encryptCandidate(candidate: String, recipientPublicKeyHex: String): EncryptedSignaling? {
        return try {
            encrypt(candidate, recipientPublicKeyHex)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to encrypt ICE candidate: ${e.message}", e)
            null
        }
    }

    /**
     * A new secret is generated on every call, so each SDP or candidate gets its own key; the
     * public-key step wraps the secret's UTF-8 bytes, returned as the encrypted key beside the
     * data.
     */
    private fun encrypt(plaintext: String, recipientPublicKeyHex: String): EncryptedSignaling {
        val secret = encryptionService.generateSecret()
        val encryptedData = encryptionService.encryptAES(plaintext, secret, 5)
        val encryptedKey = encryptionService.encryptWithPublicKey(
            secret.toByteArray(Charsets.UTF_8),
            recipientPublicKeyHex
        )
        return EncryptedSignaling(
            encryptedData = encryptedData,
            encryptedKey = encryptedKey
        )
    }
}
