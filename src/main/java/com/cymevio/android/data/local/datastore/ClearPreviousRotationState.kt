/*
 * Drops the four stored previous-code entries and leaves every other preference key untouched.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPreviousRotationState() {
    // Keys that are already absent are simply skipped.
    remove(PreferencesKeys.PREVIOUS_USER_CODE)
    remove(PreferencesKeys.PREVIOUS_USER_HASH)
    remove(PreferencesKeys.PREVIOUS_CODE_EXPIRATION)
    remove(PreferencesKeys.PREVIOUS_CODE_VERIFICATION_USE_COUNT)
}
