/*
 * Stores a panic PIN hash and its enabled flag together, overwriting any earlier values.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.configurePanicPin(
    panicPinHash: String,
    enabled: Boolean,
) {
    this[PreferencesKeys.PANIC_PIN_HASH] = panicPinHash
    this[PreferencesKeys.PANIC_PIN_ENABLED] = enabled
}
