/*
 * Builds an edit lambda that either sets or clears PANIC_PIN_HASH, depending on whether a hash is
 * passed.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPanicPinHashEdit(panicPinHash: String?): suspend (MutablePreferences) -> Unit {
    return { preferences ->
        if (panicPinHash != null) preferences[PreferencesKeys.PANIC_PIN_HASH] = panicPinHash
        else preferences.remove(PreferencesKeys.PANIC_PIN_HASH)
    }
}
