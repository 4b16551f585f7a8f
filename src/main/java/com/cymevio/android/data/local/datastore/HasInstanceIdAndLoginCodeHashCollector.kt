package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HasInstanceIdAndLoginCodeHashCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
   override suspend fun emit(value: Preferences) {
      // Absent keys become "", so a missing value and a stored empty one both make the result
      // false.
      val instanceId = value.get(PreferencesKeys.INSTANCE_ID) ?: ""
      val loginCodeHash = value.get(PreferencesKeys.LOGIN_CODE_HASH) ?: ""
      // True only when both an instance id and a login code hash are stored
      downstream.emit(instanceId.length > 0 && loginCodeHash.length > 0)
   }
}
