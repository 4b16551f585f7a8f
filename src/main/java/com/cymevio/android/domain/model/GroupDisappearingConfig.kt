package com.cymevio.android.domain.model

// Disappearing-message config carried on a [Group].
data class GroupDisappearingConfig(
    val mode: ExpirationMode,
    val durationSeconds: Double
) {
    /** The duration in whole milliseconds. */
    val durationMs: Long get() = (durationSeconds * 1000).toLong()

    companion object {
        /** 7 days in seconds — the upper bound for a duration. */
        const val MAX_DURATION_SECONDS: Double = 604_800.0

        /** Duration (30s) used by the burn-on-read config. */
        const val BURN_ON_READ_BACKSTOP_SECONDS: Double = 30.0

        /** Default: disappearing off (NEVER, 0 seconds). */
        val NEVER = GroupDisappearingConfig(ExpirationMode.NEVER, 0.0)

        /** The default burn-on-read group config (BURN_ON_READ, 30-second backstop). */
        val BURN_ON_READ = GroupDisappearingConfig(ExpirationMode.BURN_ON_READ, BURN_ON_READ_BACKSTOP_SECONDS)

        /**
         * Config for a chosen mode + duration — burn-on-read collapses to [BURN_ON_READ],
         * other modes route through [fromValidatedWire].
         */
        fun fromDefaultSelection(mode: ExpirationMode, durationSeconds: Double): GroupDisappearingConfig =
            when (mode) {
                // The given duration is ignored, so burn-on-read always gets the 30-second
                // backstop.
                ExpirationMode.BURN_ON_READ -> BURN_ON_READ
                else -> fromValidatedWire(mode, durationSeconds)
            }

        /**
         * Validated ingest of a mode + duration. NEVER or a non-finite duration yields
         * [NEVER]; the duration is clamped into [0, MAX_DURATION_SECONDS] and a
         * non-positive result also yields [NEVER].
         */
        fun fromValidatedWire(mode: ExpirationMode, durationSeconds: Double): GroupDisappearingConfig {
            // Checked before clamping: coerceIn leaves NaN as NaN and turns +Infinity into the
            // 7-day cap, so neither may reach it.
            if (mode == ExpirationMode.NEVER || durationSeconds.isInfinite() || durationSeconds.isNaN()) {
                return NEVER
            }
            val clamped = durationSeconds.coerceIn(0.0, MAX_DURATION_SECONDS)
            // Negative durations clamp to 0 and so become NEVER. For example, 1,000,000 s clamps
            // to 604,800 s (7 days).
            return if (clamped <= 0.0) NEVER else GroupDisappearingConfig(mode, clamped)
        }
    }
}
