/*
 * Builds an edit lambda that stores the given Long end time under LOCKOUT_END_TIME and replaces
 * any earlier value.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLockoutEndTimeEdit(endTimeMillis: Long): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        preferences[PreferencesKeys.LOCKOUT_END_TIME] = endTimeMillis
    }
}
