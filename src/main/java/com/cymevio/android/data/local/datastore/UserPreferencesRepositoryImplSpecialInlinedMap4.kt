package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to whether instance id and login code hash are both stored.
 */
class UserPreferencesRepositoryImplSpecialInlinedMap4(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap4Collector<Any?>(collector))
   }
}
