/*
 * Builds an edit lambda that writes the enabled flag under PANIC_PIN_ENABLED, overwriting any
 * previous flag.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPanicPinEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.PANIC_PIN_ENABLED] = enabled
    }
}
