/*
 * Edit transform that sets both the failed-attempt counter and the lockout end time back to zero
 * in one preferences edit.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class ResetFailedAttemptsEdit : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.FAILED_ATTEMPTS] = 0
        preferences[PreferencesKeys.LOCKOUT_END_TIME] = 0L
    }
}
