/*
 * Adapts a Preferences flow into a Boolean flow by collecting upstream through
 * HasInstanceIdAndLoginCodeHashCollector, so a missing or empty instance id or hash yields false.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasInstanceIdAndLoginCodeHashFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(HasInstanceIdAndLoginCodeHashCollector<Any?>(collector))
   }
}
