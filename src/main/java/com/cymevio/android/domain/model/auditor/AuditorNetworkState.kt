/*
 * Network states the auditor records, each serialized under its lowercase SerialName, with UNKNOWN
 * alongside WIFI, CELLULAR and OFFLINE.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AuditorNetworkState {
    @SerialName("wifi") WIFI,
    @SerialName("cellular") CELLULAR,
    @SerialName("offline") OFFLINE,
    @SerialName("unknown") UNKNOWN,
}
