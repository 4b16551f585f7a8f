/*
 * Stores whether the return key sends, replacing any earlier value.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setReturnKeySends(enabled: Boolean) {
    this[PreferencesKeys.RETURN_KEY_SENDS] = enabled
}
