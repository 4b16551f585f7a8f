/*
 * Contract for a store of verification attempts: append one, read all back, or clear them. It also
 * exposes counters for the current buffer size, the attempts recorded in this install and the
 * evictions since the last clear.
 */
package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.VerificationAttempt

interface AuditorLogStoring {
    val attemptCount: Int
    val totalAttemptsRecordedThisInstall: Int
    val bufferEvictedSinceClear: Int

    fun append(attempt: VerificationAttempt)
    fun currentAttempts(): List<VerificationAttempt>
    fun clear()
}
