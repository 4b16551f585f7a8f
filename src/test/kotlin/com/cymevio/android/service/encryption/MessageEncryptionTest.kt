/*
 * Exercises EncryptionServiceImpl's layers in one process. The symmetric layer (encryptAES,
 * decryptAES and their byte variants) takes a generated secret and a third argument named
 * algorithm. The public-key layer wraps bytes for a hex-exported RSA key. PBKDF2 and SHA-256
 * provide the passcode hashes. Round trips must restore the input exactly. Every wrong way to
 * decrypt must surface as EncryptionException: another secret, another third argument, a flipped
 * hex digit, non-hex text, a truncated ciphertext or another private key.
 */
package com.cymevio.android.service.encryption

import java.security.KeyPairGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Envelope layers (b0/b1, c0/c1, a6/a6666, segments, signalling) and passcode hashes. */
@RunWith(RobolectricTestRunner::class)
class MessageEncryptionTest {

    private val service = EncryptionServiceImpl()
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    @Test
    fun aesLayerOpensOnlyWithItsSecretAndIterationCount() {
        val secret = service.generateSecret()
        assertEquals(EncryptionService.DEFAULT_SECRET_LENGTH, secret.length)
        // generateSecret(12) must yield only ASCII letters and digits.
        assertTrue(service.generateSecret(12).all { it.isLetterOrDigit() && it.code < 128 })

        val sealed = service.encryptAES("v=0 héllo", secret, 5)
        // Hex, as SignalingDecryptorImpl.isEncrypted expects of an encrypted SDP.
        assertTrue(sealed.matches(Regex("^[0-9A-F]+$")))
        // Two encryptions of the same text under the same secret differ, so the output is not
        // deterministic, yet each still decrypts.
        assertNotEquals(sealed, service.encryptAES("v=0 héllo", secret, 5))
        assertEquals("v=0 héllo", service.decryptAES(sealed, secret, algorithm = 5))
        // Without the third argument both calls take the same default, so the round trip still
        // holds.
        assertEquals("b1", service.decryptAES(service.encryptAES("b1", secret), secret))
        val chunk = ByteArray(1000) { it.toByte() }
        assertArrayEquals(chunk, service.decryptAESBytes(service.encryptAESBytes(chunk, secret, 5), secret, 5))

        // Changing only the final hex digit alters the ciphertext's last byte, and decryption must
        // throw rather than return altered text.
        val flipped = sealed.substring(0, sealed.length - 1) + if (sealed.last() == '0') '1' else '0'
        listOf(
            { service.decryptAES(sealed, service.generateSecret(), 5) },
            { service.decryptAES(sealed, secret, 100) },
            { service.decryptAES(flipped, secret, 5) },
            { service.decryptAES("zz", secret, 5) },
            { service.decryptAES(sealed.take(20), secret, 5) },
        ).forEach { assertThrows(EncryptionException::class.java) { it() } }
    }

    @Test
    fun publicKeyLayerRoundTripsThroughHexKeys() {
        val keyHex = service.exportPublicKey(keyPair.public)
        // The length RelayKeyExchangeService and ContentUtilityImpl check for an RSA-2048 key.
        assertEquals(588, keyHex.length)
        // Importing the exported hex must yield a key equal to the original.
        assertEquals(keyPair.public, service.importPublicKey(keyHex))

        val secret = service.generateSecret().toByteArray(Charsets.UTF_8)
        val sealed = service.encryptWithPublicKey(secret, keyHex)
        // SignalingDecryptorImpl expects 512 hex digits for a wrapped key.
        assertEquals(512, sealed.length)
        assertArrayEquals(secret, service.decryptWithPrivateKey(sealed, keyPair.private))
        // Decoding the 512 hex digits two at a time gives the 256 raw bytes that
        // decryptWithPrivateKeyBytes takes directly.
        assertArrayEquals(secret, service.decryptWithPrivateKeyBytes(sealed.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), keyPair.private))

        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        assertThrows(EncryptionException::class.java) { service.decryptWithPrivateKey(sealed, otherKey) }
        // Four hex digits are no valid key and must raise EncryptionException.
        assertThrows(EncryptionException::class.java) { service.importPublicKey("ABCD") }
    }

    @Test
    fun passcodeHashIsDeterministicPerSaltAndInput() {
        val salt = "prvc_passcode_v2_pbkdf2".toByteArray()
        val hash = service.pbkdf2Hash("prvc_passcode_v1ABC123", salt, 100_000)
        // 64 hex digits are a 32-byte digest.
        assertEquals(64, hash.length)
        // The same input, salt and iteration count give the same hash, and the two are compared
        // through constantTimeEquals.
        assertTrue(service.constantTimeEquals(hash, service.pbkdf2Hash("prvc_passcode_v1ABC123", salt, 100_000)))
        assertNotEquals(hash, service.pbkdf2Hash("prvc_passcode_v1ABC124", salt, 100_000))
        assertNotEquals(hash, service.pbkdf2Hash("prvc_passcode_v1ABC123", "prvc_panic_pin_v2_pbkdf2".toByteArray(), 100_000))
        // The expected value is the standard SHA-256 digest of "abc", in uppercase hex.
        assertEquals(
            "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
            service.sha256("abc"),
        )
    }
}
