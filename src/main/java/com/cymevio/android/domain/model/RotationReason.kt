/*
 * Lists the causes a RotationEvent can record as its reason.
 */
package com.cymevio.android.domain.model

enum class RotationReason {
    INITIAL,
    TIMER,
    VERIFICATION,
    RESET,
}
