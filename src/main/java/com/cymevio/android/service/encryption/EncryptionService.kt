package com.cymevio.android.service.encryption

import java.security.PrivateKey
import java.security.PublicKey

/**
 * The cryptographic primitives of the message, file, signalling and call-end envelopes and of the
 * passcode and panic-PIN hashes.
 *
 * - Secrets are random alphanumeric strings; they travel RSA-encrypted as their UTF-8 bytes.
 * - AES layers derive their key from a secret with PBKDF2; `algorithm` is that iteration count
 *   (5 for fixed fields, 1..100 for message bodies, [DEFAULT_ITERATIONS] when omitted), and a
 *   ciphertext opens only with the secret and count it was sealed with.
 * - Ciphertexts and public keys travel as hex text.
 */
interface EncryptionService {

    /** A random secret of [length] characters from `0-9`, `a-z`, `A-Z`. */
    fun generateSecret(length: Int = DEFAULT_SECRET_LENGTH): String

    /** Seals UTF-8 [plaintext] under [secret] at [algorithm] iterations; returns hex. */
    fun encryptAES(plaintext: String, secret: String, algorithm: Int = DEFAULT_ITERATIONS): String

    /** Opens the output of [encryptAES]; throws [EncryptionException] if it does not open. */
    fun decryptAES(ciphertext: String, secret: String, algorithm: Int = DEFAULT_ITERATIONS): String

    /** [encryptAES] for raw bytes. */
    fun encryptAESBytes(data: ByteArray, secret: String, algorithm: Int = DEFAULT_ITERATIONS): String

    /** [decryptAES] for raw bytes. */
    fun decryptAESBytes(ciphertext: String, secret: String, algorithm: Int = DEFAULT_ITERATIONS): ByteArray

    /**
     * RSA-OAEP encryption of [data] for [publicKey] (X.509, hex as from [exportPublicKey], or
     * Base64); returns hex, 512 digits for a 2048-bit key.
     */
    fun encryptWithPublicKey(data: ByteArray, publicKey: String): String

    /** Opens hex output of [encryptWithPublicKey]; throws [EncryptionException] on failure. */
    fun decryptWithPrivateKey(ciphertextHex: String, privateKey: PrivateKey): ByteArray

    /** [decryptWithPrivateKey] for a ciphertext already in bytes. */
    fun decryptWithPrivateKeyBytes(ciphertext: ByteArray, privateKey: PrivateKey): ByteArray

    /** The X.509 encoding of [publicKey] as upper-case hex (588 digits for RSA-2048). */
    fun exportPublicKey(publicKey: PublicKey): String

    /** Reads an RSA public key written by [exportPublicKey] (or Base64); throws [EncryptionException]. */
    fun importPublicKey(publicKey: String): PublicKey

    /** SHA-256 of the UTF-8 bytes of [input], 64 upper-case hex digits. */
    fun sha256(input: String): String

    /** PBKDF2-HMAC-SHA256 of [input] (256 bits) as upper-case hex; callers add their "v2:" prefix. */
    fun pbkdf2Hash(input: String, salt: ByteArray, iterations: Int): String

    /** Compares two strings in time that does not depend on where they differ. */
    fun constantTimeEquals(a: String, b: String): Boolean

    companion object {
        /** Iteration count of an AES layer sealed without one (the "standard" count of 100). */
        const val DEFAULT_ITERATIONS = 100

        /** Length of a secret from [generateSecret]; its bytes fit one RSA-OAEP block. */
        const val DEFAULT_SECRET_LENGTH = 32
    }
}
