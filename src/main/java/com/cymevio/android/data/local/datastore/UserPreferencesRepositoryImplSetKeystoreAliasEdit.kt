/*
 * Builds an edit lambda that overwrites only KEYSTORE_ALIAS and leaves the PUBLIC_KEY entry as it
 * was.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setKeystoreAliasEdit(keystoreAlias: String): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
    }
}
