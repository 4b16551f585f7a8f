/*
 * Edit transform that writes the lifetime string under CONNECTION_LIFETIME as it is. Its format is
 * neither parsed nor validated here.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetConnectionLifetimeEdit(
    private val lifetime: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.CONNECTION_LIFETIME] = lifetime
    }
}
