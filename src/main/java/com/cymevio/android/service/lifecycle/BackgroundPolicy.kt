package com.cymevio.android.service.lifecycle

/**
 * Background connection policy used by [BackgroundConnectionCoordinator].
 */
object BackgroundPolicy {
    /**
     * How long to wait after entering the background before suspending the
     * signaling connection, so a brief trip to the background does not drop it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    const val SUSPEND_GRACE_PERIOD_MS: Long = 3_000L
}
