/*
 * Presents a Preferences flow as a String flow. Collecting it collects the wrapped upstream and
 * passes every snapshot to a UserPreferencesRepositoryImplSpecialInlinedMap2Collector built around
 * the caller's collector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserPreferencesRepositoryImplSpecialInlinedMap2(private val `$this_unsafeTransform`: Flow<Preferences>) : Flow<String> {
   override suspend fun collect(collector: FlowCollector<String>) {
      `$this_unsafeTransform`.collect(UserPreferencesRepositoryImplSpecialInlinedMap2Collector(collector))
   }
}
