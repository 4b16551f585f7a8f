/*
 * Replaces the stored user code with the supplied value.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUserCode(userCode: String) {
    this[PreferencesKeys.USER_CODE] = userCode
}
