package com.cymevio.android.di

import com.cymevio.android.domain.repository.MessageStatusUpdatesProvider
import com.cymevio.android.service.messaging.ContentUtility
import com.cymevio.android.service.messaging.ContentUtilityImpl
import com.cymevio.android.service.messaging.MessagingProtocol
import com.cymevio.android.service.messaging.MessagingProtocolImpl
import com.cymevio.android.service.messaging.MessagingService
import com.cymevio.android.service.messaging.MessagingServiceImpl
import com.cymevio.android.service.messaging.SignalingDecryptor
import com.cymevio.android.service.messaging.SignalingDecryptorImpl
import com.cymevio.android.service.messaging.SignalingEncryptor
import com.cymevio.android.service.messaging.SignalingEncryptorImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Messaging bindings: the service behind the chat screens, the wire protocol, content helpers and
 * the signalling encryptor and decryptor. Only bindings, so the component needs no factory for it.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class MessagingModule {

    @Binds
    @Singleton
    abstract fun bindMessagingService(
        impl: MessagingServiceImpl
    ): MessagingService

    /**
     * The failed-message banner reads status updates through this narrower view of the service.
     */
    @Binds
    @Singleton
    abstract fun bindMessageStatusUpdatesProvider(
        impl: MessagingServiceImpl
    ): MessageStatusUpdatesProvider

    @Binds
    @Singleton
    abstract fun bindMessagingProtocol(
        impl: MessagingProtocolImpl
    ): MessagingProtocol

    @Binds
    @Singleton
    abstract fun bindContentUtility(
        impl: ContentUtilityImpl
    ): ContentUtility

    @Binds
    @Singleton
    abstract fun bindSignalingEncryptor(
        impl: SignalingEncryptorImpl
    ): SignalingEncryptor

    @Binds
    @Singleton
    abstract fun bindSignalingDecryptor(
        impl: SignalingDecryptorImpl
    ): SignalingDecryptor
}
