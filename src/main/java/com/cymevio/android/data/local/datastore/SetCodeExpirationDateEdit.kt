/*
 * Edit transform that stores an epoch-milliseconds timestamp under CODE_EXPIRATION_DATE, replacing
 * any value stored there before.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCodeExpirationDateEdit(
    private val epochMillis: Long
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.CODE_EXPIRATION_DATE] = epochMillis
    }
}
