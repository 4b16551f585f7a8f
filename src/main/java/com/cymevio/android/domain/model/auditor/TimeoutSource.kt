package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Discriminator describing which sweep fired the timeout. */
@Serializable
enum class TimeoutSource {
    /**
     * The SerialName strings, not the Kotlin names, are what gets serialized.
     */
    @SerialName("hardTimeout") HARD_TIMEOUT,
    @SerialName("staleSweeper") STALE_SWEEPER,
    @SerialName("safetyNet") SAFETY_NET,
}
