/*
 * Declares the user preferences DataStore as a Context extension property, which DataStoreModule
 * hands to Hilt.
 */
@file:JvmName("DataStoreModuleKt")

package com.cymevio.android.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

private const val USER_PREFERENCES_NAME = "user_preferences"

/**
 * The delegate keeps one store per process.
 */
internal val Context.userDataStore: DataStore<Preferences> by
    preferencesDataStore(name = USER_PREFERENCES_NAME)
