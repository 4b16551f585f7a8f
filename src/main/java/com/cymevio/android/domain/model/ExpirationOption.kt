/*
 * Pairs each user-facing expiration label with an ExpirationMode and a duration in seconds, and
 * maps a stored mode and duration back to one of those fixed choices. The NEVER, BURN_ON_READ and
 * CUSTOM entries keep the default duration of 0.0, so only TIMED entries carry a real duration.
 */
package com.cymevio.android.domain.model

data class ExpirationOption(
    val label: String,
    val mode: ExpirationMode,
    val durationSeconds: Double = 0.0
) {
    companion object {
        val allOptions = listOf(
            ExpirationOption("Never",         ExpirationMode.NEVER),
            ExpirationOption("Burn on Read",  ExpirationMode.BURN_ON_READ),
            ExpirationOption("30 seconds",    ExpirationMode.TIMED,   30.0),
            ExpirationOption("1 minute",      ExpirationMode.TIMED,   60.0),
            ExpirationOption("5 minutes",     ExpirationMode.TIMED,  300.0),
            ExpirationOption("1 hour",        ExpirationMode.TIMED, 3600.0),
            ExpirationOption("1 day",         ExpirationMode.TIMED, 86_400.0),
            ExpirationOption("1 week",        ExpirationMode.TIMED, 604_800.0),
            ExpirationOption("Custom",        ExpirationMode.CUSTOM)
        )

        fun forModeAndDuration(mode: ExpirationMode, durationSeconds: Double): ExpirationOption =
            when (mode) {
                ExpirationMode.NEVER        -> allOptions.first { it.mode == ExpirationMode.NEVER }
                ExpirationMode.BURN_ON_READ -> allOptions.first { it.mode == ExpirationMode.BURN_ON_READ }
                ExpirationMode.CUSTOM       -> allOptions.first { it.mode == ExpirationMode.CUSTOM }
                // TIMED matches on exact Double equality: 60.0 returns "1 minute", while 120.0
                // matches no preset and falls through to the "Custom" entry.
                ExpirationMode.TIMED        -> allOptions.find {
                    it.mode == ExpirationMode.TIMED && it.durationSeconds == durationSeconds
                } ?: allOptions.first { it.mode == ExpirationMode.CUSTOM }
            }
    }
}
