/*
 * Writes the user code and the user hash together, so both change in the same preferences edit.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserCodeAndHash(userCode: String, userHash: String) {
    this[PreferencesKeys.USER_CODE] = userCode
    this[PreferencesKeys.USER_HASH] = userHash
}
