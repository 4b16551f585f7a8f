/*
 * Turns each Preferences snapshot into the force-relay-only flag, and emits false downstream
 * whenever that key is absent.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ForceRelayOnlyCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value.get(PreferencesKeys.FORCE_RELAY_ONLY) ?: false)
   }
}
