package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored username for each preferences snapshot; an absent key yields an empty string.
 */
class UserPreferencesRepositoryImplSpecialInlinedMap3(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<String> {
   override suspend fun collect(collector: FlowCollector<String>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap3Collector<Any?>(collector))
   }
}
