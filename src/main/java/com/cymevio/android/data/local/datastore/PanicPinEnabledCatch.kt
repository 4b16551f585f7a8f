package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Falls back to empty preferences on IO failure; any other error is rethrown.
 */
internal class PanicPinEnabledCatch : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<Preferences>, e: Throwable) {
        if (e is IOException) {
            // Emitting empty preferences lets collectors read their defaults instead of the flow
            // ending with an error.
            collector.emit(emptyPreferences())
        } else {
            // Non-IO errors, including cancellation, still propagate to the collector.
            throw e
        }
    }
}
