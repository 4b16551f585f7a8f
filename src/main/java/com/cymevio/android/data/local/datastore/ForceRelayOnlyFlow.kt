/*
 * Adapts a Preferences flow into a Boolean flow of the force-relay-only setting. Every collect
 * call collects upstream again through a ForceRelayOnlyCollector wrapping the caller's collector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ForceRelayOnlyFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(ForceRelayOnlyCollector<Any?>(collector))
   }
}
