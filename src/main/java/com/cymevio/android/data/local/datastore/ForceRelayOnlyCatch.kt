package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// Read errors fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.forceRelayOnlyCatch(e: Throwable) {
    if (e is IOException) {
        // Empty preferences make the relay-only flag read as absent after a read error.
        emit(emptyPreferences())
    } else {
        // Errors other than I/O, including cancellation, propagate to the collector.
        throw e
    }
}
