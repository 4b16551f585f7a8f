package com.cymevio.android.util

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Utility for instance code validation, formatting, hashing, and generation.
 *
 * Generated codes use A-Z (excluding I, L, O) plus the digits 2-7 and 9.
 * Validation additionally accepts the digit 8.
 */
object InstanceCode {
    const val LENGTH = 9
    private const val GROUP_SIZE = 3
    private const val DEFAULT_SEPARATOR = "-"
    const val SPACE_SEPARATOR = " "
    const val USER_HASH_LENGTH = 64
    /** Allowed characters for user hash validation (uppercase hex). */
    const val ALLOWED_CHARACTERS_USER_HASH = "0123456789ABCDEF"
    private val secureRandom = SecureRandom()

    object Alphabet {
        /** Generation charset; excludes the digit 8. */
        const val GENERATION = "ABCDEFGHJKMNPQRSTUVWXYZ2345679"
        /** Validation charset; still accepts the digit 8, which generation no longer produces. */
        const val VALIDATION = "ABCDEFGHJKMNPQRSTUVWXYZ23456798"
        /** Characters accepted by validation but never generated. */
        const val LEGACY_GRACE_CHARACTERS = "8"
    }

    /**
     * Each of the 9 characters is drawn uniformly from the 30 generation symbols, so a generated
     * code never contains 8 and always passes isValid.
     */
    fun generate(): String = (1..LENGTH)
        .map { Alphabet.GENERATION[secureRandom.nextInt(Alphabet.GENERATION.length)] }
        .joinToString("")

    fun isValid(code: String): Boolean {
        if (code.length != LENGTH) return false
        return code.all { it in Alphabet.VALIDATION }
    }

    /**
     * Sanitizes input by uppercasing, stripping invalid characters, and truncating to the
     * instance code length.
     */
    fun sanitize(input: String): String {
        // Uppercasing comes before filtering so lowercase input survives, and truncation comes
        // after, so separators don't count toward the 9; "abc-def-ghj" gives "ABCDEFGHJ".
        return input.uppercase()
            .filter { it in Alphabet.VALIDATION }
            .take(LENGTH)
    }

    fun masked(code: String, separator: String = DEFAULT_SEPARATOR): String {
        // Empty input yields the bare separator, not an empty string.
        if (code.isEmpty()) return separator
        // "ABCDEFGHJ" becomes "ABC-DEF-GHJ"; a length not divisible by 3 leaves a shorter last
        // group.
        return code.chunked(GROUP_SIZE).joinToString(separator)
    }

    fun formatForDisplay(code: String): String = masked(code)

    fun stripped(formattedCode: String): String {
        return formattedCode
            .replace(DEFAULT_SEPARATOR, "")
            .replace("\\s+".toRegex(), "")
            .uppercase()
    }

    fun removeFormatting(formattedCode: String): String = stripped(formattedCode)

    fun isValidHash(hash: String): Boolean {
        if (hash.length != USER_HASH_LENGTH) return false
        return hash.all { it in ALLOWED_CHARACTERS_USER_HASH }
    }

    /**
     * Hashes the string exactly as given, so unstripped or lowercase input hashes differently.
     */
    fun generateHash(code: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(code.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, so 64 uppercase hex digits, matching isValidHash.
        return hashBytes.joinToString("") { "%02X".format(it) }
    }
}
