package com.cymevio.android.domain.model

/**
 * Result of receiving and processing a segment.
 */
data class ReceiveResult(
    val allReceived: Boolean,
    val receivedCount: Int,
    val totalSegments: Int
)
