package com.cymevio.android.di

import com.cymevio.android.domain.log.Logger
import com.cymevio.android.util.log.AndroidLogger

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Logger binding: the use cases log through [Logger], which [AndroidLogger] writes to logcat.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class LoggerModule {

    @Binds
    @Singleton
    abstract fun bindLogger(
        impl: AndroidLogger
    ): Logger
}
