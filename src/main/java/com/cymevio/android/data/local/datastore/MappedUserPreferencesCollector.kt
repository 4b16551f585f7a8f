/*
 * Turns each DataStore Preferences snapshot into a UserPreferences value using the repository's
 * mapper, then passes it on to the wrapped collector.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences

import com.cymevio.android.domain.model.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that maps each Preferences value to UserPreferences
 */
internal class MappedUserPreferencesCollector(
    private val downstream: FlowCollector<UserPreferences>,
    private val repository: UserPreferencesRepositoryImpl
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Mapping runs once for each upstream emission, so the downstream collector gets one
        // UserPreferences value for every Preferences snapshot.
        val mapped = repository.mapToUserPreferences(value)
        downstream.emit(mapped)
    }
}
