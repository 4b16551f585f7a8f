/*
 * Edit transform that sets the COMPRESS_IMAGES flag to the given Boolean, replacing whatever was
 * stored under that key.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCompressImagesEdit(
    private val enabled: Boolean
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.COMPRESS_IMAGES] = enabled
    }
}
