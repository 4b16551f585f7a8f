package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// Read errors fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.instanceIdCatch(e: Throwable) {
    if (e is IOException) {
        // After an I/O error, the instance id reads as absent, not stale.
        emit(emptyPreferences())
    } else {
        // Cancellation and non-I/O failures are not turned into an empty result.
        throw e
    }
}
