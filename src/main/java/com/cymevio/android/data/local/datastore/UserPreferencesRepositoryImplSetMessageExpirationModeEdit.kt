/*
 * Builds an edit lambda that stores the raw Int mode under MESSAGE_EXPIRATION_MODE, with no check
 * that the value is valid.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMessageExpirationModeEdit(mode: Int): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.MESSAGE_EXPIRATION_MODE] = mode
    }
}
