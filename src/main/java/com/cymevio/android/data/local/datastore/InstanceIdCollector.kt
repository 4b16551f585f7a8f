package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Collector implementation for instanceId mapping; a missing id is emitted as ""
internal class InstanceIdCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string, so downstream always receives a non-null value.
        downstream.emit(value[PreferencesKeys.INSTANCE_ID] ?: "")
    }
}
