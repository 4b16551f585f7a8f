package com.cymevio.android.di

import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.service.encryption.EncryptionServiceImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Encryption bindings: one [EncryptionServiceImpl] serves every encryptor, decryptor, protocol and
 * security service. [com.cymevio.android.service.encryption.VerificationCrypto] is injected by its
 * own class and needs no binding.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class EncryptionModule {

    /**
     * Bind EncryptionService implementation.
     */
    @Binds
    @Singleton
    abstract fun bindEncryptionService(
        impl: EncryptionServiceImpl
    ): EncryptionService
}
