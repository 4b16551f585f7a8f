/*
 * Adapts a Preferences flow into a Boolean flow of the panic-PIN setting. Each collect call starts
 * a fresh upstream collection through PanicPinEnabledCollector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PanicPinEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(PanicPinEnabledCollector<Any?>(collector))
   }
}
