/*
 * Edit transform that writes the given Int to CHUNK_SIZE. The value is stored as passed, with no
 * range check here.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetChunkSizeEdit(
    private val clamped: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.CHUNK_SIZE] = clamped
    }
}
