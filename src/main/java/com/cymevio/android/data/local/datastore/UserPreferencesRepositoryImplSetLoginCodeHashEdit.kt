/*
 * Builds an edit lambda that stores the login code hash string as given, unchanged, under
 * LOGIN_CODE_HASH.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLoginCodeHashEdit(loginCodeHash: String): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.LOGIN_CODE_HASH] = loginCodeHash
    }
}
