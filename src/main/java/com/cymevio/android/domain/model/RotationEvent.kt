/*
 * Pairs a rotation reason with an id, a random UUID by default.
 */
package com.cymevio.android.domain.model

import java.util.UUID

data class RotationEvent(
    val reason: RotationReason,
    val id: String = UUID.randomUUID().toString(),
)
