/*
 * Turns key bytes, raw or Base64-encoded, into uppercase hex, with Base64 input decoded before
 * conversion.
 */
package com.cymevio.android.util

import android.util.Base64
import android.util.Log

object KeyFormatUtils {
    private const val TAG = "KeyFormatUtils"

    fun base64ToHex(base64Key: String): String {
        return try {
            val keyBytes = Base64.decode(base64Key, Base64.DEFAULT)
            bytesToHex(keyBytes)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to convert Base64 key to hex", e)
            ""
        }
    }

    fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
