package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryImplSpecialInlinedMap5Collector<T>(private val `$this_unsafeFlow`: FlowCollector<Int>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // An unset counter reads as 0, so no stored value means no failed attempts.
      `$this_unsafeFlow`.emit(value.get(PreferencesKeys.FAILED_ATTEMPTS) ?: 0)
   }
}
