/*
 * Holds an expiration mode with its duration and send time in seconds; durationMs truncates, so
 * 1.0005 s gives 1000 ms.
 */
package com.cymevio.android.service.messaging

import com.cymevio.android.domain.model.ExpirationMode

data class ExpirationPayload(
    val mode: ExpirationMode,
    val durationSeconds: Double,
    val sentAtEpoch: Double,
) {
    val durationMs: Long
        get() = (durationSeconds * 1000).toLong()
}
