package com.cymevio.android.data.remote.signaling

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

/**
 * One-shot resumer for [PeerJSClientImpl.connectWebSocket]. First caller wins (the
 * `compareAndSet` gate); subsequent invocations are no-ops, so the continuation is
 * never resumed twice.
 */
internal class ConnectWebSocketResumer(
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<Unit>,
) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // Only the first result reaches the continuation; any later success or failure is dropped,
        // since resuming a continuation twice throws IllegalStateException.
        if (!resumed.compareAndSet(false, true)) return
        result.fold(
            onSuccess = { continuation.resume(Unit) },
            onFailure = { continuation.resumeWithException(it) },
        )
    }
}
