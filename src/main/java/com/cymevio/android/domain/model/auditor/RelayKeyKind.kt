/*
 * Four relay_key event kinds, each serialized as the camelCase string in its @SerialName rather
 * than its Kotlin name.
 */
package com.cymevio.android.domain.model.auditor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Discriminator for relay_key events. */
@Serializable
enum class RelayKeyKind {
    @SerialName("relay") RELAY,
    @SerialName("previousRelay") PREVIOUS_RELAY,
    @SerialName("forwarding") FORWARDING,
    @SerialName("primary") PRIMARY,
}
