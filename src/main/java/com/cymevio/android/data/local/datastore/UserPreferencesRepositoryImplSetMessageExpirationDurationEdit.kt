/*
 * Builds an edit lambda that stores the expiration duration as a Double under
 * MESSAGE_EXPIRATION_DURATION, with no range check.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMessageExpirationDurationEdit(duration: Double): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.MESSAGE_EXPIRATION_DURATION] = duration
    }
}
