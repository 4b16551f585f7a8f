/*
 * Applies the same fallback to the username flow: an IOException becomes a single empty
 * Preferences emission, and every other Throwable is rethrown.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.emitUsernameFallback(e: Throwable): Unit =
    if (e is IOException) emit(emptyPreferences()) else throw e
