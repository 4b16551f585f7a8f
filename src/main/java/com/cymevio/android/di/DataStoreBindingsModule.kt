package com.cymevio.android.di

import com.cymevio.android.data.local.datastore.UserPreferencesRepositoryImpl
import com.cymevio.android.domain.repository.UserPreferencesRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt module for Preferences DataStore-backed bindings.
 *
 * Binds [UserPreferencesRepositoryImpl] to the
 * `UserPreferencesRepository` interface as a singleton.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class DataStoreBindingsModule {

    @Binds
    @Singleton
    abstract fun bindUserPreferencesRepository(
        impl: UserPreferencesRepositoryImpl,
    ): UserPreferencesRepository
}
