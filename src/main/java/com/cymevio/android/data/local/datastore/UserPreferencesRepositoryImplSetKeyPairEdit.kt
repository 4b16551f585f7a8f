/*
 * Builds a single edit lambda that writes both the public key and the keystore alias, so that one
 * edit call updates both entries together.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setKeyPairEdit(
    publicKey: String,
    keystoreAlias: String,
): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.PUBLIC_KEY] = publicKey
        preferences[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
    }
}
