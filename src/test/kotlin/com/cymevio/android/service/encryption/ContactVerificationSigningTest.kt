/*
 * Checks the hex helpers and VerificationCrypto's signing flow. A session id is derived from two
 * 64-character values and the current epoch day, then fed with the other offer fields into
 * buildSignedBytesOffer. Those bytes are signed with RSA-PSS and verified with the matching public
 * key. A changed last byte, another key pair's public key or a three-byte signature all fail the
 * check. For the altered offer and the short signature, verifyPSSDetailed returns Invalid.
 */
package com.cymevio.android.service.encryption

import com.cymevio.android.util.hexToByteArray
import com.cymevio.android.util.toHex
import java.security.KeyPairGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Verification signatures: RSA-PSS over the offer bytes, and what a failed check reports. */
@RunWith(RobolectricTestRunner::class)
class ContactVerificationSigningTest {

    private val crypto = VerificationCrypto()
    private val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }

    @Test
    fun offerSignatureVerifiesAndFailuresAreTold() {
        val bytes = byteArrayOf(0, 15, -1, 16)
        assertEquals("000FFF10", bytes.toHex())
        assertArrayEquals(bytes, hexToByteArray("000fff10"))

        val keys = generator.generateKeyPair()
        val sid = crypto.sidDerivation("B".repeat(64), "A".repeat(64), crypto.currentEpochDay())
        // Swapping the first two inputs gives the same sid, so both sides derive the same value
        // whichever order they pass their codes in.
        assertEquals(sid, crypto.sidDerivation("A".repeat(64), "B".repeat(64), crypto.currentEpochDay()))
        assertEquals(VerificationCrypto.FINGERPRINT_HEX_LENGTH, sid.length)
        val offer = crypto.buildSignedBytesOffer(sid, "00ff".repeat(8), "A".repeat(64), "B".repeat(64), crypto.fingerprint("key"))

        val signature = crypto.signPSS(offer, keys.private)
        assertTrue(crypto.verifyPSS(offer, signature, keys.public))
        assertEquals(PssVerifyResult.Valid, crypto.verifyPSSDetailed(offer, signature, keys.public))

        // Incrementing the last byte changes exactly one byte of the signed message, while the
        // original offer stays untouched for the checks below.
        val altered = offer.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertEquals(PssVerifyResult.Invalid, crypto.verifyPSSDetailed(altered, signature, keys.public))
        // A freshly generated key pair's public key must not accept a signature made with
        // keys.private.
        assertFalse(crypto.verifyPSS(offer, signature, generator.generateKeyPair().public))
        assertEquals(PssVerifyResult.Invalid, crypto.verifyPSSDetailed(offer, byteArrayOf(1, 2, 3), keys.public))
    }
}
