package com.cymevio.android.service.identity

import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Dedup key for an identity rotation, bound to the predecessor instance name and
 * the replacement public key.
 *
 * Output is the first 16 hex chars of `SHA-256(priorInstanceName || ':' || newPublicKey)`.
 */
object IdentityRotationDedupKey {

    /** Number of hex chars kept from the SHA-256 digest. */
    private const val LENGTH = 16

    private const val SEPARATOR = ":"

    fun compute(priorInstanceName: String, newPublicKey: String): String {
        // A fresh instance per call, since MessageDigest is not thread-safe.
        val digest = MessageDigest.getInstance("SHA-256")
        // The separator keeps ("ab","c") and ("a","bc") apart, provided priorInstanceName holds no
        // ':'.
        val input = priorInstanceName + SEPARATOR + newPublicKey
        val hashed = digest.digest(input.toByteArray(Charsets.UTF_8))

        val hex = StringBuilder(LENGTH)
        // Take the first LENGTH/2 bytes; each byte yields 2 hex chars.
        for (i in 0 until LENGTH / 2) {
            // Masking undoes sign extension: byte 0xAB is -85, masked 171, giving "AB".
            val b = hashed[i].toInt() and 0xFF
            hex.append(HEX[(b ushr 4) and 0x0F])
            hex.append(HEX[b and 0x0F])
        }
        return hex.toString()
    }

    private val HEX = "0123456789ABCDEF".toCharArray()
}
