/*
 * Builds a suspend edit lambda that writes the given instance ID under INSTANCE_ID once DataStore
 * runs it.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setInstanceIdEdit(instanceId: String): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.INSTANCE_ID] = instanceId
    }
}
