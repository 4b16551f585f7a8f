/*
 * Holds fixed counts and lengths, plus a 36-character alphabet of A–Z and 0–9.
 */
package com.cymevio.android.domain.model

object SecurityConstants {
    const val LOCKOUT_THRESHOLD = 5
    const val WIPE_THRESHOLD = 10
    const val PANIC_PIN_LENGTH = 6
    const val MIN_PASSCODE_LENGTH = 6
    const val ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
}
