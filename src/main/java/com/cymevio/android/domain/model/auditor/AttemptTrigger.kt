/*
 * Names the source that started an attempt; each value is serialized under its SerialName rather
 * than its constant name.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttemptTrigger {
    @SerialName("auto") AUTO,
    @SerialName("manualUserTriggered") MANUAL_USER_TRIGGERED,
    @SerialName("coldStartSweep") COLD_START_SWEEP,
    @SerialName("verificationObserver") VERIFICATION_OBSERVER,
}
