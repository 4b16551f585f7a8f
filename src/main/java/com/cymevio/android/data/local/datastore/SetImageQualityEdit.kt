/*
 * Edit transform that stores the quality string under IMAGE_QUALITY unchanged. It is not checked
 * against any set of allowed values.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetImageQualityEdit(
    private val quality: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.IMAGE_QUALITY] = quality
    }
}
