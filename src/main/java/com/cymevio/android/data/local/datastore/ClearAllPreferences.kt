/*
 * Removes every stored preference entry from the mutable preferences it extends.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearAllPreferences() {
    clear()
}
