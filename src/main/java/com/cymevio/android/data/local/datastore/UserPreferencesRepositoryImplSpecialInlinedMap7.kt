package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the force relay only flag per preferences snapshot, false when the key is unset.
 */
class UserPreferencesRepositoryImplSpecialInlinedMap7(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap7Collector<Any?>(collector))
   }
}
