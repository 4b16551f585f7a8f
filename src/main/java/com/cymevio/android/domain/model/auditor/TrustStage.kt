/*
 * Serializable trust-ladder stages written as their @SerialName strings; declaration order does
 * not affect the encoded form, only the strings do.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a peer is in the trust ladder.
 */
@Serializable
enum class TrustStage {
    @SerialName("untrusted") UNTRUSTED,
    @SerialName("t1Trusted") T1_TRUSTED,
    @SerialName("t2RelayStored") T2_RELAY_STORED,
    @SerialName("s4Confirmed") S4_CONFIRMED,
    @SerialName("stuck") STUCK,
    @SerialName("identityRotated") IDENTITY_ROTATED,
}
