package com.cymevio.android.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Hilt module exposing the Preferences DataStore primitives: the
 * user preferences `DataStore` (via the `Context.userDataStore`
 * extension) and the default `CoroutineDispatcher`.
 */
@Module
@InstallIn(SingletonComponent::class)
object DataStoreModule {

    /**
     * The extension delegate caches one DataStore per process; DataStore forbids two active
     * instances over the same file, so never construct another for this name.
     */
    @Provides
    @Singleton
    fun provideUserPreferencesDataStore(
        @ApplicationContext context: Context,
    ): DataStore<Preferences> = context.userDataStore

    /**
     * Default CoroutineDispatcher for consumers that inject
     * `CoroutineDispatcher` without a qualifier.
     */
    @Provides
    @Singleton
    fun provideDefaultDispatcher(): CoroutineDispatcher = Dispatchers.Default
}
