/*
 * Edit transform that writes four values into the PREVIOUS_* preference keys. Each value is stored
 * exactly as passed, with nothing checked or derived here.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePreviousRotationStateEdit(
    private val userCode: String,
    private val userHash: String,
    private val expiration: Long,
    private val useCount: Int
) : suspend (MutablePreferences) -> Unit {
    /**
     * All four writes go to the same MutablePreferences, so they are applied together when this
     * block runs as one DataStore edit.
     */
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.PREVIOUS_USER_CODE] = userCode
        preferences[PreferencesKeys.PREVIOUS_USER_HASH] = userHash
        preferences[PreferencesKeys.PREVIOUS_CODE_EXPIRATION] = expiration
        preferences[PreferencesKeys.PREVIOUS_CODE_VERIFICATION_USE_COUNT] = useCount
    }
}
