package com.cymevio.android.service.identity

import android.util.Log

import com.cymevio.android.domain.model.RotationEvent
import com.cymevio.android.domain.model.RotationReason
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.repository.WipeLifecycleListener

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Timer-based code rotation scheduler.
 *
 * Policy:
 * - Timer every 3 hours: rotate only if no re-registration handshake is in-flight.
 * - 5 verifications reached: rotate only if no re-registration handshake is in-flight.
 * - Successful re-registration: clears previous state, resets counter.
 * - Failed re-registration: caller invokes `revertLastRotation()`.
 *
 * Persistence: uses the shared UserPreferencesRepository.
 */
@Singleton
class CodeRotationService @Inject constructor(
    private val userRepository: UserRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val dispatcher: CoroutineDispatcher
) : CodeRotationProvider, WipeLifecycleListener {

    companion object {
        private const val LOG_TAG = "CodeRotation"
        private const val MAX_VERIFICATION_USES = 5
        /**
         * 3 h is 10,800,000 ms.
         */
        private const val ROTATION_INTERVAL_MS = 3L * 60 * 60 * 1000
        private const val HANDSHAKE_PENDING_TIMEOUT_MS = 30_000L
    }

    private val scopeExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        logWarn("uncaught exception in rotation scope: ${throwable.message}", throwable)
    }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later timer. The
     * handler only logs.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + dispatcher + scopeExceptionHandler
    )

    /**
     * This guards timerJob, pendingTimeoutJob and _skippedDuringPendingCount. Every *Locked
     * function must be called with it held. It is not reentrant, so those functions must never
     * call withLock themselves.
     */
    private val mutex = Mutex()

    private var timerJob: Job? = null
    private var pendingTimeoutJob: Job? = null

    private val _lastEvent = MutableStateFlow<RotationEvent?>(null)
    override val lastEvent: StateFlow<RotationEvent?> = _lastEvent.asStateFlow()

    private val _expirationDate = MutableStateFlow(0L)
    override val expirationDate: StateFlow<Long> = _expirationDate.asStateFlow()

    private val _isHandshakePending = MutableStateFlow(false)
    override val isHandshakePending: StateFlow<Boolean> = _isHandshakePending.asStateFlow()

    private val _currentUseCount = MutableStateFlow(0)
    override val currentUseCount: StateFlow<Int> = _currentUseCount.asStateFlow()

    /**
     * Emitted once per confirmed rotation. The buffer lets [confirmRotation] use a
     * non-suspending `tryEmit`; DROP_OLDEST keeps the most recent events if the
     * buffer ever fills.
     */
    private val _rotationConfirmed = MutableSharedFlow<RotationEvent>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val rotationConfirmed: SharedFlow<RotationEvent> = _rotationConfirmed.asSharedFlow()

    private val logTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US)
        .withZone(ZoneId.systemDefault())

    /** Number of verifications that were blocked while a re-registration handshake was pending. */
    private var _skippedDuringPendingCount: Int = 0
    /**
     * This is read without the lock.
     */
    internal val skippedDuringPendingCount: Int get() = _skippedDuringPendingCount

    /**
     * Restores timer state from the persisted expiration date.
     *
     * - Stored expiration in the future → keep it and schedule the timer for the remaining time.
     * - Otherwise (none stored, or already passed) → rotate immediately.
     */
    override fun start() {
        // This is fire-and-forget: it returns before the stored state is restored.
        scope.launch {
            mutex.withLock {
                timerJob?.cancel()
                timerJob = null
                pendingTimeoutJob?.cancel()
                pendingTimeoutJob = null
                // Clean stale handshake state from prior session
                if (_isHandshakePending.value) {
                    _isHandshakePending.value = false
                    userPreferencesRepository.clearPreviousRotationState()
                }
                // The skipped tally is never persisted; only the counter is reloaded from storage.
                _skippedDuringPendingCount = 0
                _currentUseCount.value = userPreferencesRepository.getCodeVerificationUseCount()

                val stored: Long = userPreferencesRepository.getCodeExpirationDate() ?: 0L
                val currentTs = System.currentTimeMillis()

                // A stored value equal to now counts as expired.
                if (stored > currentTs) {
                    // Valid existing expiration — preserve it
                    val remaining = stored - currentTs
                    log("start() — existing expiration found, expires at ${formatTime(stored)} (in ${remaining / 1000}s). Scheduling timer.")
                    _expirationDate.value = stored
                    scheduleTimerLocked(remaining)
                } else {
                    // No stored expiration, or it's in the past
                    log("start() — no valid expiration stored, rotating immediately (reason: .initial)")
                    rotateCodeLocked(RotationReason.INITIAL)
                }
            }
        }
    }

    override fun stop() {
        scope.launch {
            mutex.withLock {
                timerJob?.cancel()
                timerJob = null
                pendingTimeoutJob?.cancel()
                pendingTimeoutJob = null
                // The pending handshake is abandoned without restoring the previous code. The
                // scope stays alive, so start() can be called again.
                if (_isHandshakePending.value) {
                    _isHandshakePending.value = false
                    userPreferencesRepository.clearPreviousRotationState()
                }
            }
        }
    }

    /**
     * Counts one verification and rotates the code once the count reaches
     * [MAX_VERIFICATION_USES].
     *
     * Skipped while a previous handshake is pending; skipped verifications are
     * tallied and folded back into the counter by [revertLastRotation].
     */
    override fun rotateAfterVerification() {
        scope.launch {
            mutex.withLock {
                // The skipped tally is applied to the counter only by a revert; confirm and
                // timeout discard it.
                if (_isHandshakePending.value) {
                    _skippedDuringPendingCount += 1
                    log("rotateAfterVerification() — skipped during pending handshake (overflow: $_skippedDuringPendingCount)")
                    return@withLock
                }
                // Persist first so the in-memory counter never runs ahead of the stored one.
                val newCount = _currentUseCount.value + 1
                userPreferencesRepository.setCodeVerificationUseCount(newCount)
                _currentUseCount.value = newCount
                // The displayed count is capped at the limit, even though the stored value may
                // exceed it.
                log("rotateAfterVerification() — relay key counted, uses ${minOf(newCount, MAX_VERIFICATION_USES)}/$MAX_VERIFICATION_USES")
                // This uses >= because a revert can restore a count at or above the limit. If the
                // rotation is blocked or aborts, the count stays high and every later verification
                // retries.
                if (newCount >= MAX_VERIFICATION_USES) {
                    log("rotateAfterVerification() — threshold reached, rotating code")
                    rotateCodeLocked(RotationReason.VERIFICATION)
                }
            }
        }
    }

    override fun rotateForReset() {
        scope.launch {
            mutex.withLock {
                rotateCodeLocked(RotationReason.RESET)
            }
        }
    }

    /**
     * Called after a successful server re-registration to clear pending state.
     * Resets the verification counter so a fresh 5-verification window begins
     * under the new code.
     *
     * Emits the last rotation event on [rotationConfirmed] after the mutex is
     * released, so collectors cannot re-enter the critical section.
     */
    override suspend fun confirmRotation() {
        var rotationEvent: RotationEvent? = null
        mutex.withLock {
            // The timeout job is cancelled even when nothing is pending.
            val wasPending = _isHandshakePending.value
            val capturedSkipped = _skippedDuringPendingCount
            pendingTimeoutJob?.cancel()
            pendingTimeoutJob = null
            // When the timeout or a revert has already cleared the handshake, this is a no-op and
            // nothing is emitted.
            if (!wasPending) return@withLock
            val overflowNote = if (capturedSkipped > 0) " ($capturedSkipped verifications skipped during window)" else ""
            log("confirmRotation() — re-register succeeded, handshake cleared$overflowNote")
            _isHandshakePending.value = false
            userPreferencesRepository.clearPreviousRotationState()
            userPreferencesRepository.setCodeVerificationUseCount(0)
            _currentUseCount.value = 0
            _skippedDuringPendingCount = 0
            // This is the event of the most recent rotation, which started this handshake.
            rotationEvent = _lastEvent.value
        }
        // With replay = 0 and no active collector, the event is dropped rather than buffered.
        // DROP_OLDEST means tryEmit never fails.
        rotationEvent?.let { _rotationConfirmed.tryEmit(it) }
    }

    /**
     * Called after a failed server re-registration to undo the last rotation.
     * Restores the previous registered code and expiration; any verifications that
     * fired during the pending window are folded back into the counter so the trigger
     * budget isn't lost. If the restored count reaches [MAX_VERIFICATION_USES], the
     * next verification retries the rotation.
     *
     * If persisting the counter fails, the failure is logged and the timer is still
     * rescheduled and the previous-rotation state still cleared.
     */
    override suspend fun revertLastRotation() {
        mutex.withLock {
            pendingTimeoutJob?.cancel()
            pendingTimeoutJob = null
            val prevCode = userPreferencesRepository.getPreviousUserCode()
            val prevHash = userPreferencesRepository.getPreviousUserHash()
            val prevExpiration = userPreferencesRepository.getPreviousCodeExpiration()
            // Nothing is saved after an INITIAL rotation, a handshake timeout or a confirm. In
            // those cases the timer and expiration are left as they are.
            if (prevCode == null || prevHash == null) {
                log("revertLastRotation() — nothing to revert")
                _isHandshakePending.value = false
                _skippedDuringPendingCount = 0
                userPreferencesRepository.clearPreviousRotationState()
                return@withLock
            }
            userRepository.revertUserCode(prevCode, prevHash)
            val now = System.currentTimeMillis()
            val targetExpiration = if (prevExpiration > now) {
                prevExpiration
            } else {
                // Previous expiration is already in the past — use default interval
                now + ROTATION_INTERVAL_MS
            }
            // Example: a previous expiration 20 min ahead restores a 20 min timer; an expired one
            // gets a full 3 h interval.
            val remaining = if (prevExpiration > now) prevExpiration - now else ROTATION_INTERVAL_MS
            userPreferencesRepository.setCodeExpirationDate(targetExpiration)
            _expirationDate.value = targetExpiration

            // Restore the prior verification counter and fold in any verifications
            // that fired during the pending window.
            val restoredCount = userPreferencesRepository.getPreviousCodeVerificationUseCount() ?: 0
            val skippedToFold = _skippedDuringPendingCount
            val postRevertCount = restoredCount + skippedToFold

            // The pending flag is cleared before the timer is re-armed in the finally, so a timer
            // rotation can proceed.
            _isHandshakePending.value = false
            _skippedDuringPendingCount = 0

            val overflowNote = if (skippedToFold > 0) " ($skippedToFold verifications folded into restored count $postRevertCount/$MAX_VERIFICATION_USES${if (postRevertCount >= MAX_VERIFICATION_USES) "; next verification will retry rotation" else ""})" else ""
            log("⚠️ REVERTED rotation — re-register failed, restored code ${trunc(prevCode)}$overflowNote")

            try {
                userPreferencesRepository.setCodeVerificationUseCount(postRevertCount)
                _currentUseCount.value = postRevertCount
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logWarn("revertLastRotation: counter persist failed (${e.message}); in-memory state remains consistent", e)
            } finally {
                // Always re-arm the timer and clear the previous-rotation state.
                scheduleTimerLocked(remaining)
                userPreferencesRepository.clearPreviousRotationState()
            }
        }
    }

    // MARK: - Internal

    private suspend fun rotateCodeLocked(reason: RotationReason) {
        if (_isHandshakePending.value) {
            log("rotateCode() BLOCKED — handshake pending (reason would have been: ${reason.name.lowercase()})")
            return
        }

        val currentUser = userRepository.getCurrentUser()
        if (currentUser == null) {
            logWarn("rotateCode() aborted — no current user (reason: ${reason.name.lowercase()})")
            // The timer was consumed (or cleared by start()), so re-arm it for the next attempt.
            if (reason == RotationReason.TIMER || reason == RotationReason.INITIAL) {
                scheduleTimerLocked(ROTATION_INTERVAL_MS)
            }
            return
        }

        // INITIAL rotations save no previous state and never set the pending flag, so they cannot
        // be reverted.
        if (reason != RotationReason.INITIAL) {
            // Capture the existing expiration before overwriting it with the new one below.
            val currentExpiration = userPreferencesRepository.getCodeExpirationDate() ?: 0L
            // This stores the current use count along with the code, hash and expiration, so a
            // failed re-registration can restore the old counter.
            userPreferencesRepository.savePreviousRotationState(
                currentUser.userCode,
                currentUser.userHash,
                currentExpiration,
                _currentUseCount.value
            )
        }

        val oldCode = currentUser.userCode
        val result = userRepository.rotateUserCode()
        if (result != null) {
            val ts = System.currentTimeMillis()
            val expirationDate = ts + ROTATION_INTERVAL_MS
            _expirationDate.value = expirationDate
            if (reason != RotationReason.INITIAL) {
                // From here until confirm, revert or the 30 s timeout, further rotations and
                // verification counting are suspended.
                _isHandshakePending.value = true
                schedulePendingTimeoutLocked()
            }

            val event = RotationEvent(reason)
            _lastEvent.value = event
            log("✅ CODE ROTATED")
            log("  reason: ${reason.name.lowercase()}")
            log("  oldCode: ${trunc(oldCode)} → newCode: ${trunc(result.userCode)}")
            log("  next expiration: ${formatTime(expirationDate)} (in ${ROTATION_INTERVAL_MS / 1000}s)")
            log("  handshakePending: ${_isHandshakePending.value}")

            try {
                // Persist new expiration
                userPreferencesRepository.setCodeExpirationDate(expirationDate)
                // Reset verification counter for the new code
                userPreferencesRepository.setCodeVerificationUseCount(0)
                _currentUseCount.value = 0
            } finally {
                // The timer is re-armed even if persisting the expiration or counter throws.
                scheduleTimerLocked(ROTATION_INTERVAL_MS)
            }
        } else {
            logWarn("rotateCode() aborted — rotateUserCode() returned null (reason: ${reason.name.lowercase()})")
            if (reason != RotationReason.INITIAL) {
                // Dropped so a later revert doesn't restore state saved for a rotation that never
                // happened.
                userPreferencesRepository.clearPreviousRotationState()
            }
            // The timer was consumed (or cleared by start()), so re-arm it for the next attempt.
            if (reason == RotationReason.TIMER || reason == RotationReason.INITIAL) {
                scheduleTimerLocked(ROTATION_INTERVAL_MS)
            }
        }
    }

    private fun scheduleTimerLocked(delayMs: Long) {
        // When this runs inside a timer coroutine, the cancel below targets that same coroutine.
        // Nothing after it in that call chain suspends, so the rotation completes; don't add a
        // suspending call after this in a caller reached from the timer.
        timerJob?.cancel()
        if (delayMs <= 0L) {
            log("scheduleTimer() — target already passed, rotating immediately")
            // The new coroutine waits on the mutex the caller holds, so the rotation runs only
            // after the current locked section ends.
            timerJob = scope.launch {
                delay(1)
                mutex.withLock {
                    rotateCodeLocked(RotationReason.TIMER)
                }
            }
            return
        }
        val targetMs = System.currentTimeMillis() + delayMs
        log("scheduleTimer() — timer fires at ${formatTime(targetMs)} (in ${delayMs / 1000}s)")
        timerJob = scope.launch {
            delay(delayMs)
            mutex.withLock {
                rotateCodeLocked(RotationReason.TIMER)
            }
        }
    }

    private fun schedulePendingTimeoutLocked() {
        pendingTimeoutJob?.cancel()
        pendingTimeoutJob = scope.launch {
            delay(HANDSHAKE_PENDING_TIMEOUT_MS)
            mutex.withLock {
                // Re-checked under the lock because confirm or revert may have cleared it first.
                // Clearing keeps the new code and leaves the counter untouched, so a later confirm
                // or revert becomes a no-op.
                if (_isHandshakePending.value) {
                    log("pending handshake timeout — signaling never responded after 30s, clearing state (overflow: $_skippedDuringPendingCount)")
                    _isHandshakePending.value = false
                    _skippedDuringPendingCount = 0
                    userPreferencesRepository.clearPreviousRotationState()
                }
            }
        }
    }

    /**
     * Cancels the rotation and pending-handshake timers and resets all in-memory
     * rotation state, so no further rotation fires after a wipe.
     */
    override suspend fun onWipeStarting() {
        // Only in-memory state is reset here; persisted preferences are not touched.
        mutex.withLock {
            timerJob?.cancel()
            timerJob = null
            pendingTimeoutJob?.cancel()
            pendingTimeoutJob = null
            _lastEvent.value = null
            _expirationDate.value = 0L
            _isHandshakePending.value = false
            _currentUseCount.value = 0
            _skippedDuringPendingCount = 0
        }
    }

    override fun onWipeCompleted() {
        // Nothing to do; state was reset in onWipeStarting().
    }

    private fun log(line: String) {
        Log.i(LOG_TAG, "[CODE-ROTATION] $line [${formatTime(System.currentTimeMillis())}]")
    }

    internal fun logWarn(line: String, throwable: Throwable? = null) {
        Log.w(LOG_TAG, "[CODE-ROTATION] $line [${formatTime(System.currentTimeMillis())}]", throwable)
    }

    private fun formatTime(epochMillis: Long): String {
        return logTimeFormatter.format(Instant.ofEpochMilli(epochMillis))
    }

    /**
     * Codes shorter than 4 characters are logged whole.
     */
    private fun trunc(code: String): String = code.take(4) + "…"
}
