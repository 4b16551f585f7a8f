package com.cymevio.android.util

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow

/**
 * Collects a long-lived flow so that one failing emission is logged under [tag] and skipped
 * instead of ending the subscription. Cancellation still ends it.
 */
suspend fun <T> Flow<T>.collectResilient(tag: String, action: suspend (T) -> Unit) {
    collect { value ->
        try {
            action(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(tag, "Skipped an emission that failed: ${e.message}", e)
        }
    }
}
