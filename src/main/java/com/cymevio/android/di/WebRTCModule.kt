package com.cymevio.android.di

import com.cymevio.android.service.call.CallManager
import com.cymevio.android.service.call.CallManagerImpl
import com.cymevio.android.service.webrtc.PRVCAudioManager
import com.cymevio.android.service.webrtc.PRVCAudioManagerImpl
import com.cymevio.android.service.webrtc.WebRTCClient
import com.cymevio.android.service.webrtc.WebRTCClientImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * WebRTC bindings, all singleton-scoped.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class WebRTCModule {

    /**
     * Bind WebRTCClient implementation.
     */
    @Binds
    @Singleton
    abstract fun bindWebRTCClient(
        impl: WebRTCClientImpl
    ): WebRTCClient

    /**
     * Bind CallManager implementation.
     */
    @Binds
    @Singleton
    abstract fun bindCallManager(
        impl: CallManagerImpl
    ): CallManager

    /**
     * Bind PRVCAudioManager implementation.
     */
    @Binds
    @Singleton
    abstract fun bindAudioManager(
        impl: PRVCAudioManagerImpl
    ): PRVCAudioManager
}
