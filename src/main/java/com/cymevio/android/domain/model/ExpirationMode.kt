package com.cymevio.android.domain.model

enum class ExpirationMode(val value: Int) {
    NEVER(0),
    BURN_ON_READ(1),
    TIMED(2),
    CUSTOM(3);

    companion object {
        /**
         * Any unknown stored value maps to NEVER rather than failing.
         */
        fun fromValue(value: Int): ExpirationMode =
            entries.find { it.value == value } ?: NEVER

        /** Compute the expiry time for a given mode + duration. Returns null unless the mode is TIMED or CUSTOM. */
        fun computeExpiresAt(mode: ExpirationMode?, durationMs: Long, now: Long): Long? =
            when (mode) {
                // No overflow check. For example, now = 1000 and durationMs = 30000 give 31000.
                TIMED, CUSTOM -> now + durationMs
                else -> null
            }

        /**
         * Resolve the effective expiration mode and duration for a contact,
         * falling back to the global defaults.
         */
        fun resolveForContact(
            contactExpirationMode: ExpirationMode?,
            contactExpirationDuration: Double?,
            globalExpirationMode: Int,
            globalExpirationDuration: Double
        ): Pair<ExpirationMode?, Double> {
            // An explicit contact mode wins, even NEVER. A global NEVER turns into null here.
            val contactMode = contactExpirationMode
                ?: fromValue(globalExpirationMode)
                    .takeIf { it != NEVER }   // if global is NEVER, fall back to no expiration

            // NEVER always leaves as null, so callers see only null or an expiring mode.
            val mode = if (contactMode == NEVER) null else contactMode
            // Duration falls back on its own, regardless of which source supplied the mode.
            val duration = contactExpirationDuration ?: globalExpirationDuration
            return mode to duration
        }
    }
}
