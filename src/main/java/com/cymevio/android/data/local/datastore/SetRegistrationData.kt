/*
 * Writes the whole registration record into one MutablePreferences edit and resets the
 * login-attempt state.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRegistrationData(
    instanceId: String,
    username: String,
    userHash: String,
    publicKey: String,
    keystoreAlias: String,
    loginCodeHash: String
) {
    this[PreferencesKeys.INSTANCE_ID] = instanceId
    this[PreferencesKeys.USERNAME] = username
    this[PreferencesKeys.USER_HASH] = userHash
    this[PreferencesKeys.PUBLIC_KEY] = publicKey
    this[PreferencesKeys.KEYSTORE_ALIAS] = keystoreAlias
    this[PreferencesKeys.LOGIN_CODE_HASH] = loginCodeHash
    // The failed-attempt counter and lockout end time are set back to zero, so these values from a
    // previous registration do not carry over.
    this[PreferencesKeys.FAILED_ATTEMPTS] = 0
    this[PreferencesKeys.LOCKOUT_END_TIME] = 0L
}
