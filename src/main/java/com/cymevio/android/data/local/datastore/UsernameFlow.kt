/*
 * Adapts a Preferences flow into a String flow of usernames. Each collect call runs a new upstream
 * collection through a UsernameCollector wrapping the caller's collector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsernameFlow(private val upstream: Flow<Preferences>) : Flow<String> {
   override suspend fun collect(collector: FlowCollector<String>) {
      upstream.collect(UsernameCollector<Any?>(collector))
   }
}
