package com.cymevio.android.service.messaging

import android.util.Base64
import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.encryption.EncryptionException
import com.cymevio.android.service.encryption.EncryptionService
import java.security.PrivateKey
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Implementation of [SignalingDecryptor] for decrypting encrypted SDP payloads.
 *
 * ## Decryption Flow
 *
 * 1. The AES session key is decrypted with the receiver's RSA private key.
 * 2. The SDP or ICE candidate content is decrypted with that AES key.
 *
 * ## Security Considerations
 *
 * - The public key stored in user preferences should match the Keystore private key;
 *   a mismatch is logged because decryption will then fail.
 *
 * - The private key is obtained from [CryptoKeyProvider] and is never logged.
 */
@Singleton
class SignalingDecryptorImpl @Inject constructor(
    private val encryptionService: EncryptionService,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val userPreferencesRepository: UserPreferencesRepository
) : SignalingDecryptor {

    private val hasVerifiedKeyPair = AtomicBoolean(false)

    companion object {
        private const val TAG = "SignalingDecryptor"

        /** Standard SDP prefix - if present, content is NOT encrypted */
        private const val SDP_PREFIX = "v=0"

        /** ICE candidate prefixes that indicate unencrypted data */
        private const val ICE_CANDIDATE_PREFIX = "candidate:"
        private const val ICE_CANDIDATE_PREFIX_ALT = "a=candidate:"

        /** Hex string pattern for detecting encrypted payloads */
        private val HEX_PATTERN = Regex("^[0-9A-Fa-f]+$")

    }

    override suspend fun decryptSdp(encryptedSdp: String, encryptedKey: String?): String? {
        // ========================================================================
        // STEP 1: Check if SDP is already in plaintext format
        // Per RFC 4566, SDP always starts with "v=0" (protocol version)
        // ========================================================================
        if (!isEncrypted(encryptedSdp)) {
            // SDP already in plaintext - return as-is for WebRTC
            return encryptedSdp
        }

        // ========================================================================
        // STEP 2: Validate encryption key is present
        // ========================================================================
        if (encryptedKey.isNullOrEmpty()) {
            Log.e(TAG, "Cannot decrypt SDP: no encryption key provided")
            return null
        }

        return try {
            // ====================================================================
            // STEP 3: Retrieve private key
            // ====================================================================
            val privateKey = getPrivateKey()
            if (privateKey == null) {
                Log.e(TAG, "Cannot decrypt: no private key available")
                return null
            }

            // ====================================================================
            // STEP 4: Decrypt the AES session key using RSA private key
            // ====================================================================
            val aesKey = decryptAesKey(encryptedKey, privateKey)
            if (aesKey == null) {
                Log.e(TAG, "Failed to decrypt AES key")
                return null
            }

            // ====================================================================
            // STEP 5: Decrypt the SDP content using the AES session key
            // ====================================================================
            val decryptedSdp = encryptionService.decryptAES(encryptedSdp, aesKey, algorithm = 5)

            // Verify the decrypted content looks like a valid SDP
            if (!decryptedSdp.startsWith("v=0")) {
                Log.w(TAG, "Decrypted SDP doesn't start with 'v=0' - may be invalid")
            }

            decryptedSdp
        } catch (e: EncryptionException) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "SDP decryption failed: ${e.message}")
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Unexpected error during SDP decryption", e)
            }
            null
        }
    }


    override suspend fun decryptCandidate(
        encryptedCandidate: String,
        encryptedKey: String?
    ): String? {
        // Check if candidate is already in plaintext format
        // ICE candidates start with "candidate:" or "a=candidate:"
        if (!isCandidateEncrypted(encryptedCandidate)) {
            // Candidate already in plaintext - return as-is for WebRTC
            return encryptedCandidate
        }

        // Validate encryption key is present
        if (encryptedKey.isNullOrEmpty()) {
            Log.e(TAG, "Cannot decrypt ICE candidate: no encryption key provided")
            return null
        }

        return try {
            // Same double-layer approach as SDP:
            // Layer 1: RSA decrypt AES key
            // Layer 2: AES decrypt candidate content
            val privateKey = getPrivateKey()
            if (privateKey == null) {
                Log.e(TAG, "Cannot decrypt: no private key available")
                return null
            }

            val aesKey = decryptAesKey(encryptedKey, privateKey)
            if (aesKey == null) {
                Log.e(TAG, "Failed to decrypt AES key for candidate")
                return null
            }

            encryptionService.decryptAES(encryptedCandidate, aesKey, algorithm = 5)
        } catch (e: EncryptionException) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "ICE candidate decryption failed: ${e.message}")
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (BuildConfig.DEBUG) {
                Log.e(TAG, "Unexpected error during ICE candidate decryption", e)
            }
            null
        }
    }


    override suspend fun decryptAndParseCandidate(
        encryptedCandidate: String,
        encryptedKey: String?
    ): DecryptedIceCandidate? {
        val decrypted = decryptCandidate(encryptedCandidate, encryptedKey) ?: return null

        // Parse the pipe-delimited format
        val parts = decrypted.split("|")
        if (parts.size < 3) {
            Log.w(TAG, "Decrypted candidate has ${parts.size} pipe-delimited parts, expected 3+")
            return null
        }

        val sdp = parts[0]
        val sdpMid = parts[1]
        val sdpMLineIndex = parts[2].toIntOrNull() ?: 0

        // Validate the SDP looks like a valid ICE candidate
        if (!sdp.startsWith("candidate:") && !sdp.startsWith("a=candidate:")) {
            Log.w(TAG, "Decrypted candidate SDP has unexpected format")
            return null
        }

        return DecryptedIceCandidate(
            sdp = sdp,
            sdpMid = sdpMid,
            sdpMLineIndex = sdpMLineIndex
        )
    }

    override fun isEncrypted(sdp: String): Boolean {
        // If SDP has valid "v=0" prefix, it's NOT encrypted
        if (sdp.startsWith(SDP_PREFIX)) return false

        // If SDP is hex string, it IS encrypted
        return HEX_PATTERN.matches(sdp.take(100))
    }

    override fun isCandidateEncrypted(candidate: String): Boolean {
        // ICE candidates in plaintext start with "candidate:" or "a=candidate:"
        return if (candidate.startsWith(ICE_CANDIDATE_PREFIX) ||
            candidate.startsWith(ICE_CANDIDATE_PREFIX_ALT)
        ) {
            false
        } else {
            // If it's hex and looks encrypted, assume it is.
            // Otherwise, it might be a non-standard plaintext candidate string, which we pass through as-is.
            HEX_PATTERN.matches(candidate.take(100))
        }
    }

    /**
     * Retrieve the private key from secure storage.
     *
     * This method:
     * 1. Fetches the keystore alias from user preferences
     * 2. Uses the alias to retrieve the private key via [CryptoKeyProvider]
     * 3. On first use, checks that the Keystore public key matches the one stored in user preferences
     *
     * @return The RSA private key, or null if not available
     */
    private suspend fun getPrivateKey(): PrivateKey? {
        // Step 1: Get keystore alias from user preferences
        val userPrefs = userPreferencesRepository.userPreferences.first()
        val alias = userPrefs.keystoreAlias

        if (alias.isEmpty()) {
            Log.e(TAG, "No keystore alias found in user preferences")
            return null
        }

        // Step 2: Retrieve private key via CryptoKeyProvider
        val privateKey = cryptoKeyProvider.getPrivateKey(alias)

        if (privateKey == null) {
            Log.e(TAG, "Private key not found in Keystore")
            return null
        }

        // Step 3: Verify key consistency on first use (warn-only, non-fatal)
        if (hasVerifiedKeyPair.compareAndSet(false, true)) {
            val publicKey = cryptoKeyProvider.getPublicKey(alias)
            if (publicKey != null && userPrefs.publicKey.isNotEmpty()) {
                try {
                    val keystoreKeyBytes = publicKey.encoded
                    val keystoreKeyHex = keystoreKeyBytes.joinToString("") { "%02X".format(it) }

                    val storedKeyBytes = Base64.decode(userPrefs.publicKey, Base64.DEFAULT)
                    val storedKeyHex = storedKeyBytes.joinToString("") { "%02X".format(it) }

                    if (storedKeyHex != keystoreKeyHex) {
                        Log.e(TAG, "KEY MISMATCH: stored public key differs from Keystore key — decryption will fail")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to verify key consistency", e)
                }
            }
        }

        return privateKey
    }

    /**
     * Decrypt the RSA-encrypted AES key.
     *
     * A hex-encoded key is passed directly to [EncryptionService.decryptWithPrivateKey].
     * If the input is not hex, or hex decryption fails, the input is treated as a
     * Base64-encoded byte array instead.
     *
     * @param encryptedKey Hex-encoded RSA-encrypted AES key (or Base64)
     * @param privateKey The RSA private key from Keystore
     * @return Plaintext AES session key, or null if decryption fails
     */
    private suspend fun decryptAesKey(encryptedKey: String, privateKey: PrivateKey): String? {
        return withContext(Dispatchers.Default) {
            val isHex = encryptedKey.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }

            if (!isHex) {
                // Input is NOT hex — treat as Base64-encoded byte array
                return@withContext tryDecryptBase64Key(encryptedKey, privateKey)
            }

            // Expected length is 512 hex chars (256 bytes)
            if (encryptedKey.length != 512) {
                Log.w(TAG, "Unexpected hex key length: ${encryptedKey.length} (expected 512)")
            }

            // Primary path: pass hex string to decryptWithPrivateKey
            try {
                val plaintext = encryptionService.decryptWithPrivateKey(encryptedKey, privateKey)
                String(plaintext, Charsets.UTF_8)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (BuildConfig.DEBUG) {
                    Log.e(TAG, "Failed to decrypt AES key (hex): ${e.message}")
                }
                // Fall back to treating the input as Base64
                return@withContext tryDecryptBase64Key(encryptedKey, privateKey)
            }
        }
    }

    /**
     * Fallback: try treating the input as a Base64-encoded byte array
     * of 256 bytes and decrypt the raw bytes.
     */
    private fun tryDecryptBase64Key(encodedKey: String, privateKey: PrivateKey): String? {
        return try {
            val encryptedBytes = Base64.decode(encodedKey, Base64.DEFAULT)
            if (encryptedBytes.size != 256) {
                return null
            }
            val plaintext = encryptionService.decryptWithPrivateKeyBytes(encryptedBytes, privateKey)
            String(plaintext, Charsets.UTF_8)
        } catch (e: EncryptionException) {
            Log.e(TAG, "Base64 fallback decryption failed: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(TAG, "Base64 fallback decryption failed: ${e.message}")
            null
        }
    }
}
