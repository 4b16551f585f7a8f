/*
 * Edit transform that overwrites CODE_VERIFICATION_USE_COUNT with the given count. It sets the
 * value rather than adding to it.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal class SetCodeVerificationUseCountEdit(
    private val count: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences): Unit {
        preferences[PreferencesKeys.CODE_VERIFICATION_USE_COUNT] = count
    }
}
