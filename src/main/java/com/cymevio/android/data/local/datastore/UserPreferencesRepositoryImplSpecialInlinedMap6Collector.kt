package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryImplSpecialInlinedMap6Collector<T>(private val `$this_unsafeFlow`: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // Absent key means disabled: the flag is false until explicitly stored as true.
      `$this_unsafeFlow`.emit(value.get(PreferencesKeys.PANIC_PIN_ENABLED) ?: false)
   }
}
