/*
 * Exposes a Preferences flow as a UserPreferences flow. Nothing runs until collect is called, and
 * then the upstream is collected for that subscriber.
 */
package com.cymevio.android.data.local.datastore

import androidx.datastore.preferences.core.Preferences

import com.cymevio.android.domain.model.UserPreferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps Preferences to UserPreferences
 */
internal class MappedUserPreferencesFlow(
    private val upstream: Flow<Preferences>,
    private val repository: UserPreferencesRepositoryImpl
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        // Each collect call wraps the caller's collector in a new mapping collector, so mapping
        // runs separately for each subscriber.
        upstream.collect(MappedUserPreferencesCollector(collector, repository))
    }
}
