package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryImplSpecialInlinedMap3Collector<T>(private val `$this_unsafeFlow`: FlowCollector<String>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // A missing username maps to an empty string, so collectors never receive null.
      `$this_unsafeFlow`.emit(value.get(PreferencesKeys.USERNAME) ?: "")
   }
}
