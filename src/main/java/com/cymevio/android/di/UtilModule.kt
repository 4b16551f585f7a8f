/*
 * Makes Hilt supply SecureRandomJitterClock wherever a JitterClock is injected. The binding is
 * unscoped, so any sharing comes from that class's own scope.
 */
package com.cymevio.android.di

import com.cymevio.android.util.JitterClock
import com.cymevio.android.util.SecureRandomJitterClock

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class UtilModule {
    @Binds
    abstract fun bindJitterClock(
        impl: SecureRandomJitterClock
    ): JitterClock
}
