package com.cymevio.android.util

/**
 * Hex text for raw bytes, two upper-case digits per byte, as the other hex in the code base
 * (`KeyFormatUtils.bytesToHex`, `InstanceCode.generateHash`) is written.
 */
fun ByteArray.toHex(): String {
    val out = CharArray(size * 2)
    for ((i, b) in withIndex()) {
        val v = b.toInt() and 0xFF
        out[i * 2] = HEX_DIGITS[v ushr 4]
        out[i * 2 + 1] = HEX_DIGITS[v and 0x0F]
    }
    return String(out)
}

/**
 * Bytes of a hex string; either case is read.
 *
 * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
 */
fun String.hexToByteArray(): ByteArray {
    require(length % 2 == 0) { "Hex string has odd length $length" }
    return ByteArray(length / 2) { i ->
        val hi = Character.digit(this[i * 2], 16)
        val lo = Character.digit(this[i * 2 + 1], 16)
        require(hi >= 0 && lo >= 0) { "Not a hex digit near index ${i * 2}" }
        ((hi shl 4) or lo).toByte()
    }
}

/** The same as [String.hexToByteArray], for callers that pass the string as an argument. */
@JvmName("hexToByteArrayOf")
fun hexToByteArray(hex: String): ByteArray = hex.hexToByteArray()

private const val HEX_DIGITS = "0123456789ABCDEF"
