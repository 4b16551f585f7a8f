/*
 * Maps each Preferences snapshot from upstream to the stored failed-attempt count, and emits 0
 * downstream when no count has been stored.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FailedAttemptsCollector<T>(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      downstream.emit(value.get(PreferencesKeys.FAILED_ATTEMPTS) ?: 0)
   }
}
