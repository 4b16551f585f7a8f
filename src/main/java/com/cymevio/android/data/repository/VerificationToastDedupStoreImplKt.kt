/*
 * Provides the preferences DataStore and log tag used by the verification toast dedup store,
 * importing any SharedPreferences file of the same name when the store is first read.
 */
@file:JvmName("VerificationToastDedupStoreImplKt")

package com.cymevio.android.data.repository

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val DEDUP_STORE_NAME = "verification_failure_toast_dedup"
/**
 * Used by the dedup store's warnings; WalCheckpointProviderImpl logs under its own companion TAG
 * instead.
 */
internal const val TAG = "VerifyToastDedupStore"

/**
 * Kept as a single top-level delegate so only one DataStore instance ever opens this file name.
 */
internal val Context.toastDedupDataStore: DataStore<Preferences> by preferencesDataStore(
    name = DEDUP_STORE_NAME,
    // Picks up a SharedPreferences file of the same name, if one exists.
    produceMigrations = { ctx ->
        listOf(SharedPreferencesMigration(ctx, DEDUP_STORE_NAME))
    },
)
