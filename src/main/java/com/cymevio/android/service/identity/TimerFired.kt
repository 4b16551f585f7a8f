package com.cymevio.android.service.identity

import com.cymevio.android.domain.model.RotationReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Timer-fired branch of [CodeRotationService]'s rotation timer: sleeps [delayMs], then
 * takes the service [mutex] and rotates the code.
 */
internal suspend fun runTimerFired(
    delayMs: Long,
    mutex: Mutex,
    logParam: (String) -> Unit,
    rotateParam: suspend (RotationReason) -> Unit,
) {
    try {
        delay(delayMs)
    } catch (e: CancellationException) {
        logParam("scheduleTimer() — timer cancelled")
        // Rethrown so the coroutine still ends as cancelled; a cancelled timer only logs and never
        // reaches the rotation below.
        throw e
    }
    logParam("⏰ TIMER FIRED — 3h expiration reached")
    // Rotate while holding the service mutex
    mutex.withLock {
        rotateParam(RotationReason.TIMER)
    }
}
