package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the panic PIN enabled flag per preferences snapshot; it defaults to false when unset.
 */
class UserPreferencesRepositoryImplSpecialInlinedMap6(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap6Collector<Any?>(collector))
   }
}
