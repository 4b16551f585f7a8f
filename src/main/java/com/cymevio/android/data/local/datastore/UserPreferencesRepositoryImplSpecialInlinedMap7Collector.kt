package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryImplSpecialInlinedMap7Collector<T>(private val `$this_unsafeFlow`: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // An unset key reads as false, so the flag stays off until stored true.
      `$this_unsafeFlow`.emit(value.get(PreferencesKeys.FORCE_RELAY_ONLY) ?: false)
   }
}
