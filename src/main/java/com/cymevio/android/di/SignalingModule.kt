package com.cymevio.android.di

import com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl
import com.cymevio.android.data.remote.signaling.PeerJSClientImpl
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Signaling bindings.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class SignalingModule {

    /**
     * Bind PeerIdGenerator implementation.
     */
    @Binds
    @Singleton
    abstract fun bindPeerIdGenerator(
        impl: PeerIdGeneratorImpl
    ): PeerIdGenerator

    /**
     * Bind PeerJSClient implementation.
     */
    @Binds
    @Singleton
    abstract fun bindPeerJSClient(
        impl: PeerJSClientImpl
    ): PeerJSClient
}
