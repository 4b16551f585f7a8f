/*
 * Builds an edit lambda that overwrites only PUBLIC_KEY and leaves KEYSTORE_ALIAS unchanged.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPublicKeyEdit(publicKey: String): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.PUBLIC_KEY] = publicKey
    }
}
