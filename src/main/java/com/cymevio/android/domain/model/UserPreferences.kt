package com.cymevio.android.domain.model

/**
 * User preferences and settings
 */
data class UserPreferences(
    // User registration info
    val instanceId: String = "",
    val userCode: String = "",
    val loginCodeHash: String = "",
    val publicKey: String = "",
    val keystoreAlias: String = "",
    val username: String = "",
    val userHash: String = "",

    // Security settings
    val failedAttempts: Int = 0,
    val lockoutEndTime: Long = 0L, // Epoch millis
    val panicPinHash: String? = null,
    val panicPinEnabled: Boolean = false,

    // UI settings
    val returnKeySends: Boolean = false,

    // Performance settings
    val connectionLifetime: String = DEFAULT_CONNECTION_LIFETIME, // "24 hours", "1 minute", etc.
    val messageExpirationMode: Int = 0,
    val messageExpirationDuration: Double = 0.0,
    val compressImages: Boolean = true,
    val imageQuality: String = DEFAULT_IMAGE_QUALITY, // "25%", "50%", etc.

    // P2P networking
    val chunkSize: Int = DEFAULT_CHUNK_SIZE,

    // Advanced settings
    val searchProvider: String = DEFAULT_SEARCH_PROVIDER, // "DuckDuckGo", "Google", "Bing"

    // Force relay only
    val forceRelayOnly: Boolean = false,

    // Tooltip flags
    val hasSeenFailedMessageTooltip: Boolean = false
) {
    companion object {
        // Constants for connection lifetime
        const val DEFAULT_CONNECTION_LIFETIME = "24 hours"

        // Constants for image quality
        const val DEFAULT_IMAGE_QUALITY = "25%"

        // Constants for chunk size
        const val DEFAULT_CHUNK_SIZE = 16
        const val MIN_CHUNK_SIZE = 16
        const val MAX_CHUNK_SIZE = 64

        // Search provider
        const val DEFAULT_SEARCH_PROVIDER = "DuckDuckGo"

        // Pre-defined options
        val LIFETIME_OPTIONS = listOf(
            "24 hours", "12 hours", "6 hours", "3 hours", "1 hour",
            "30 minutes", "15 minutes", "10 minutes", "5 minutes", "1 minute"
        )

        val IMAGE_QUALITY_OPTIONS = listOf(
            "5%", "10%", "25%", "50%", "75%", "90%"
        )

        val SEARCH_PROVIDER_OPTIONS = listOf(
            "DuckDuckGo", "Google", "Bing"
        )

        /** Parse a lifetime string like "15 minutes" into milliseconds. Returns null if unparseable. */
        fun lifetimeToMillis(lifetime: String): Long? {
            // Splitting on one space means a double space leaves a leading space on the unit, so
            // "15  minutes" returns null; "15 minutes" gives 15 * 60_000 = 900_000.
            val parts = lifetime.trim().split(" ", limit = 2)
            if (parts.size != 2) return null
            val value = parts[0].toIntOrNull() ?: return null
            // Zero and negative counts are rejected, so a parsed lifetime is always positive.
            if (value <= 0) return null
            // Units are case-sensitive, so "1 Hour" returns null. The Long multipliers keep large
            // Int counts from overflowing.
            return when (parts[1]) {
                "minute", "minutes" -> value * 60_000L
                "second", "seconds" -> value * 1_000L
                "hour", "hours" -> value * 3_600_000L
                else -> null
            }
        }
    }

    /**
     * Both fields must be non-empty. The other registration fields are not checked.
     */
    val isRegistered: Boolean
        get() = instanceId.isNotEmpty() && loginCodeHash.isNotEmpty()

    fun isLockedOut(currentTimeMillis: Long): Boolean {
        // The default lockoutEndTime of 0 never locks for a positive clock. The lockout ends
        // exactly at lockoutEndTime.
        return lockoutEndTime > currentTimeMillis
    }

    fun remainingLockoutTimeMs(currentTimeMillis: Long): Long {
        // Never negative; the result is 0 once the lockout has passed.
        return if (isLockedOut(currentTimeMillis)) {
            lockoutEndTime - currentTimeMillis
        } else {
            0L
        }
    }
}
