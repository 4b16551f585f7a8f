package com.cymevio.android.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A SupervisorJob keeps one failed child coroutine from cancelling the shared scope and its other
 * children.
 */
@Module
@InstallIn(SingletonComponent::class)
object CoroutineModule {
    /**
     * Application-scoped coroutine scope backed by a supervisor job
     * on the default dispatcher, shared as a singleton.
     */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
