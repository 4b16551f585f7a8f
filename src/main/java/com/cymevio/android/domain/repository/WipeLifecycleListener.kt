package com.cymevio.android.domain.repository

/**
 * Only the start hook suspends; completion work must run without suspending.
 */
interface WipeLifecycleListener {
    /** Called before a wipe begins. */
    suspend fun onWipeStarting()

    /** Called after the wipe has completed. */
    fun onWipeCompleted()
}
