/*
 * Data channel states the auditor records, serialized by SerialName; besides the four lifecycle
 * stages it has NO_CLIENT and UNKNOWN.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AuditorDataChannelState {
    @SerialName("connecting") CONNECTING,
    @SerialName("open") OPEN,
    @SerialName("closing") CLOSING,
    @SerialName("closed") CLOSED,
    @SerialName("noClient") NO_CLIENT,
    @SerialName("unknown") UNKNOWN,
}
