package com.cymevio.android.service.signaling

import okhttp3.Call

/**
 * Forward coroutine cancellation to the underlying OkHttp Call, so that
 * cancelling the discovery coroutine also stops the network request.
 */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Cancels for any completion cause, including null. Cancelling a call that has already
        // finished has no effect.
        call.cancel()
    }
}
