package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// Read errors fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.failedAttemptsCatch(e: Throwable) {
    if (e is IOException) {
        // With empty preferences, every key, including the failed-attempt count, reads as absent.
        emit(emptyPreferences())
    } else {
        // Cancellation is not an IOException, so it is rethrown rather than swallowed.
        throw e
    }
}
