/*
 * Replaces the stored username and leaves the other keys unchanged.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUsername(username: String) {
    this[PreferencesKeys.USERNAME] = username
}
