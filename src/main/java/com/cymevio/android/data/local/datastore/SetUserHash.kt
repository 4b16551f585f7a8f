/*
 * Replaces the stored user hash and leaves the other keys unchanged.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserHash(userHash: String) {
    this[PreferencesKeys.USER_HASH] = userHash
}
