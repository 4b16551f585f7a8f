/*
 * Picks the failure class for a replayed nonce: a pending send to the peer wins, then any recorded
 * ack, else already-seen.
 */
package com.cymevio.android.service.identity

import com.cymevio.android.domain.model.auditor.FailureClass

fun classifyReplay(
    hasPendingForPeer: Boolean,
    lastAckReceivedAt: Long?,
): FailureClass = when {
    // A pending entry outranks a non-null ack time, so both present yields DUPLICATE_INFLIGHT.
    hasPendingForPeer -> FailureClass.REPLAY_NONCE_DUPLICATE_INFLIGHT
    lastAckReceivedAt != null -> FailureClass.REPLAY_NONCE_AFTER_SUCCESS
    else -> FailureClass.REPLAY_NONCE_ALREADY_SEEN
}
