/*
 * Edit transform that sets the FORCE_RELAY_ONLY flag to the given Boolean, replacing any earlier
 * value for that key.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetForceRelayOnlyEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.FORCE_RELAY_ONLY] = enabled
    }
}
