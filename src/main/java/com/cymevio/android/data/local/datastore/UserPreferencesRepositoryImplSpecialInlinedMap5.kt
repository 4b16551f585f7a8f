package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the failed attempt count for each preferences snapshot, zero when none is stored.
 */
class UserPreferencesRepositoryImplSpecialInlinedMap5(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<Int> {
   override suspend fun collect(collector: FlowCollector<Int>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap5Collector<Any?>(collector))
   }
}
