package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// Read errors fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.isRegisteredCatch(e: Throwable) {
    if (e is IOException) {
        // On an I/O error, the registration key is simply absent from what is emitted.
        emit(emptyPreferences())
    } else {
        // Non-I/O errors such as cancellation still end the flow.
        throw e
    }
}
