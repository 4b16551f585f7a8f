/*
 * Five inbound delivery paths for a relay_key; each is written and read as its @SerialName string,
 * so editing one changes what decodes.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Discriminator describing which inbound path delivered a relay_key. */
@Serializable
enum class RelayKeySource {
    @SerialName("directReceive") DIRECT_RECEIVE,
    @SerialName("bufferedReplay") BUFFERED_REPLAY,
    @SerialName("verificationObserverResend") VERIFICATION_OBSERVER_RESEND,
    @SerialName("messagingStateFlush") MESSAGING_STATE_FLUSH,
    @SerialName("coldStartSweep") COLD_START_SWEEP,
}
