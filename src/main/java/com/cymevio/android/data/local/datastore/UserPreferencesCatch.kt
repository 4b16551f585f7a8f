/*
 * Turns an IOException raised while reading user preferences into one empty Preferences emission,
 * and rethrows any other Throwable unchanged.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.emitUserPreferencesFallback(e: Throwable): Unit =
    if (e is IOException) emit(emptyPreferences()) else throw e
