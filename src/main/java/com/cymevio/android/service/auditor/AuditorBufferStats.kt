/*
 * Pairs the number of buffered verification attempts with the start time of the oldest one, which
 * may be null.
 */
package com.cymevio.android.service.auditor

import java.time.Instant

data class AuditorBufferStats(
    val attemptCount: Int,
    val oldestAttemptStartedAt: Instant?,
)
