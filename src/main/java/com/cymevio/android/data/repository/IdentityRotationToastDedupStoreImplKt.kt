/*
 * Declares a Preferences DataStore on Context that imports the SharedPreferences file of the same
 * name on first access.
 */
package com.cymevio.android.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DEDUP_LOG_TAG = "IdRotationDedupStore"

/**
 * This name is both the DataStore file name and the SharedPreferences file that is migrated from,
 * so the two always match.
 */
private const val DEDUP_STORE_NAME = "identity_rotation_toast_dedup"

/** Preference-backed [DataStore]; migrates from legacy SharedPreferences. */
val Context.identityRotationDedupDataStore: DataStore<Preferences> by preferencesDataStore(
    name = DEDUP_STORE_NAME,
    produceMigrations = { context ->
        listOf(SharedPreferencesMigration(context, DEDUP_STORE_NAME))
    },
)
