/*
 * Presents a Preferences flow as a flow of failed-attempt counts. Each collect call collects
 * upstream again through a FailedAttemptsCollector that wraps the caller's collector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FailedAttemptsFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
   override suspend fun collect(collector: FlowCollector<Int>) {
      upstream.collect(FailedAttemptsCollector<Any?>(collector))
   }
}
