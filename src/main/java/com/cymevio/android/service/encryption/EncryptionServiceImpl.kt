/*
 * Implements the AES, RSA and hashing primitives on JCA. AES calls derive their key with pbkdf2
 * from the secret and a random per-call salt. They lay the result out as salt, IV, then GCM
 * output, so decryption can slice it back apart. RSA calls go through rsaCipher with one fixed
 * OAEP spec. Key, cipher and PBKDF2 work runs inside guard, which rewraps platform errors as
 * EncryptionException; one SecureRandom serves secrets, salts, IVs and nonces.
 */
package com.cymevio.android.service.encryption

import android.util.Base64
import com.cymevio.android.util.hexToByteArray
import com.cymevio.android.util.toHex
import java.security.GeneralSecurityException
import java.security.Key
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [EncryptionService] on the platform's JCA providers.
 *
 * AES layer: `hex(salt[16] || iv[12] || AES-256-GCM(plaintext) || tag[16])`, the key being
 * PBKDF2-HMAC-SHA256(secret, salt, iterations). A wrong secret, a wrong iteration count or an
 * altered byte fails the tag check.
 *
 * RSA layer: OAEP with SHA-256 and MGF1-SHA-1, the OAEP form that AndroidKeyStore RSA keys made
 * with `DIGEST_SHA256` and no MGF1 digest list accept for decryption.
 */
@Singleton
class EncryptionServiceImpl @Inject constructor() : EncryptionService {

    private val secureRandom = SecureRandom()

    override fun generateSecret(length: Int): String {
        // A zero or negative length fails here with IllegalArgumentException, outside guard, not
        // with an EncryptionException.
        require(length > 0) { "Secret length must be positive" }
        return buildString(length) {
            // Each character is an independent uniform pick from the 62-symbol alphabet; length 32
            // makes 32 picks.
            repeat(length) { append(SECRET_ALPHABET[secureRandom.nextInt(SECRET_ALPHABET.length)]) }
        }
    }

    override fun encryptAES(plaintext: String, secret: String, algorithm: Int): String =
        encryptAESBytes(plaintext.toByteArray(Charsets.UTF_8), secret, algorithm)

    override fun decryptAES(ciphertext: String, secret: String, algorithm: Int): String =
        String(decryptAESBytes(ciphertext, secret, algorithm), Charsets.UTF_8)

    override fun encryptAESBytes(data: ByteArray, secret: String, algorithm: Int): String = guard("AES encryption") {
        // A fresh salt gives a different key on each call for the same secret, so the salt must
        // travel inside the output.
        val salt = ByteArray(SALT_BYTES).also(secureRandom::nextBytes)
        val iv = ByteArray(GCM_IV_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        // doFinal appends the 16-byte tag, so 5 bytes of data give 16 + 12 + 5 + 16 = 49 bytes, 98
        // hex digits.
        cipher.init(Cipher.ENCRYPT_MODE, deriveAesKey(secret, salt, algorithm), GCMParameterSpec(GCM_TAG_BITS, iv))
        (salt + iv + cipher.doFinal(data)).toHex()
    }

    override fun decryptAESBytes(ciphertext: String, secret: String, algorithm: Int): ByteArray = guard("AES decryption") {
        val combined = ciphertext.hexToByteArray()
        // The minimum, 44 bytes, is an empty plaintext; anything shorter cannot hold a tag and is
        // refused before key derivation.
        if (combined.size < SALT_BYTES + GCM_IV_BYTES + GCM_TAG_BITS / 8) {
            throw EncryptionException("AES ciphertext too short")
        }
        val salt = combined.copyOfRange(0, SALT_BYTES)
        val iv = combined.copyOfRange(SALT_BYTES, SALT_BYTES + GCM_IV_BYTES)
        val cipher = Cipher.getInstance(AES_TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, deriveAesKey(secret, salt, algorithm), GCMParameterSpec(GCM_TAG_BITS, iv))
        // The tag is checked over everything after the IV; any mismatch throws
        // AEADBadTagException, which guard wraps.
        cipher.doFinal(combined, SALT_BYTES + GCM_IV_BYTES, combined.size - SALT_BYTES - GCM_IV_BYTES)
    }

    override fun encryptWithPublicKey(data: ByteArray, publicKey: String): String {
        val key = importPublicKey(publicKey)
        return guard("RSA encryption") { rsaCipher(Cipher.ENCRYPT_MODE, key).doFinal(data).toHex() }
    }

    /**
     * Hex parsing has its own guard label, so bad text reports "RSA ciphertext" rather than a
     * decryption failure.
     */
    override fun decryptWithPrivateKey(ciphertextHex: String, privateKey: PrivateKey): ByteArray =
        decryptWithPrivateKeyBytes(guard("RSA ciphertext") { ciphertextHex.hexToByteArray() }, privateKey)

    override fun decryptWithPrivateKeyBytes(ciphertext: ByteArray, privateKey: PrivateKey): ByteArray =
        guard("RSA decryption") { rsaCipher(Cipher.DECRYPT_MODE, privateKey).doFinal(ciphertext) }

    override fun exportPublicKey(publicKey: PublicKey): String = publicKey.encoded.toHex()

    override fun importPublicKey(publicKey: String): PublicKey = guard("Public key import") {
        val trimmed = publicKey.trim()
        // Text made only of hex digits takes the hex path, even Base64 that happens to look like
        // hex. Empty text goes to Base64.
        val encoded = if (trimmed.isNotEmpty() && trimmed.all { Character.digit(it, 16) >= 0 }) {
            trimmed.hexToByteArray()
        } else {
            Base64.decode(trimmed, Base64.DEFAULT)
        }
        // A malformed encoding throws InvalidKeySpecException, a GeneralSecurityException that
        // guard wraps.
        KeyFactory.getInstance(RSA).generatePublic(X509EncodedKeySpec(encoded))
    }

    override fun sha256(input: String): String =
        MessageDigest.getInstance(SHA_256).digest(input.toByteArray(Charsets.UTF_8)).toHex()

    override fun pbkdf2Hash(input: String, salt: ByteArray, iterations: Int): String = guard("PBKDF2") {
        pbkdf2(input.toCharArray(), salt, iterations).toHex()
    }

    /**
     * All bytes are compared without stopping at the first difference; strings of different UTF-8
     * length are unequal.
     */
    override fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    private fun deriveAesKey(secret: String, salt: ByteArray, iterations: Int): SecretKeySpec =
        SecretKeySpec(pbkdf2(secret.toCharArray(), salt, iterations), "AES")

    private fun pbkdf2(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        // Checked first so a count of zero yields a clear EncryptionException with the offending
        // value.
        if (iterations < 1) throw EncryptionException("Iteration count must be positive: $iterations")
        val spec = PBEKeySpec(password, salt, iterations, KEY_BITS)
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Runs even when derivation throws, wiping the spec's copy and the caller's char
            // array.
            spec.clearPassword()
            password.fill('\u0000')
        }
    }

    private fun rsaCipher(mode: Int, key: Key): Cipher =
        Cipher.getInstance(RSA_TRANSFORMATION).apply { init(mode, key, OAEP_PARAMS) }

    /** Runs [block], turning any failure but an [EncryptionException] into one. */
    private inline fun <T> guard(what: String, block: () -> T): T = try {
        // Only the four caught types are rewrapped; any other exception passes through unchanged.
        block()
    } catch (e: EncryptionException) {
        // Rethrown as is, so an inner guard's message is not wrapped a second time.
        throw e
    } catch (e: GeneralSecurityException) {
        // Only the class name is kept, e.g. "AES decryption failed: AEADBadTagException".
        throw EncryptionException("$what failed: ${e.javaClass.simpleName}", e)
    } catch (e: IllegalArgumentException) {
        throw EncryptionException("$what failed: ${e.message}", e)
    } catch (e: IllegalStateException) {
        throw EncryptionException("$what failed: ${e.message}", e)
    }

    private companion object {
        const val SECRET_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        const val AES_TRANSFORMATION = "AES/GCM/NoPadding"
        const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        const val RSA = "RSA"
        const val RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        const val SHA_256 = "SHA-256"
        const val SALT_BYTES = 16
        const val GCM_IV_BYTES = 12
        /**
         * 128 bits is the 16-byte tag counted in the decryption length check.
         */
        const val GCM_TAG_BITS = 128
        /**
         * The 256-bit PBKDF2 output is used directly as an AES-256 key.
         */
        const val KEY_BITS = 256
        /**
         * SHA-256 for OAEP, SHA-1 for MGF1 and the default empty label; the other side must use
         * exactly these or decryption fails.
         */
        val OAEP_PARAMS = OAEPParameterSpec(SHA_256, "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
    }
}
