/*
 * Maps each Preferences snapshot to the stored username, and emits an empty string downstream when
 * none is stored.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsernameCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value.get(PreferencesKeys.USERNAME) ?: "")
   }
}
