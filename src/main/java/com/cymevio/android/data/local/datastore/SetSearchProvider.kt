/*
 * Stores the chosen search provider string exactly as given, replacing the previous one.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSearchProvider(provider: String) {
    this[PreferencesKeys.SEARCH_PROVIDER] = provider
}
