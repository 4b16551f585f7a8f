/*
 * Maps each Preferences snapshot to the panic-PIN-enabled flag, and defaults to false when that
 * key has never been written.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PanicPinEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value.get(PreferencesKeys.PANIC_PIN_ENABLED) ?: false)
   }
}
