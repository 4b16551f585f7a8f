package com.cymevio.android.presentation.components

/**
 * Phases of [DecryptionAnimationView]: chips expand line by line, hold scrambled, reveal line by
 * line, then the plain text stands.
 */
enum class DecryptionPhase {
    EXPANDING,
    HOLDING,
    REVEALING,
    REVEALED
}
