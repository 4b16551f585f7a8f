package com.cymevio.android.di

import com.cymevio.android.data.local.keystore.KeystoreManager
import com.cymevio.android.data.local.keystore.KeystoreManagerImpl
import com.cymevio.android.service.security.PanicPinService
import com.cymevio.android.service.security.PanicPinServiceImpl
import com.cymevio.android.service.security.PasscodeService
import com.cymevio.android.service.security.PasscodeServiceImpl
import com.cymevio.android.service.security.SecurityWipeService
import com.cymevio.android.service.security.SecurityWipeServiceImpl

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Security service bindings, all singleton-scoped.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class SecurityModule {

    /**
     * Bind KeystoreManager implementation.
     */
    @Binds
    @Singleton
    abstract fun bindKeystoreManager(
        impl: KeystoreManagerImpl
    ): KeystoreManager

    /**
     * Bind PanicPinService implementation.
     */
    @Binds
    @Singleton
    abstract fun bindPanicPinService(
        impl: PanicPinServiceImpl
    ): PanicPinService

    /**
     * Bind PasscodeService implementation.
     */
    @Binds
    @Singleton
    abstract fun bindPasscodeService(
        impl: PasscodeServiceImpl
    ): PasscodeService

    /**
     * Bind SecurityWipeService implementation.
     */
    @Binds
    @Singleton
    abstract fun bindSecurityWipeService(
        impl: SecurityWipeServiceImpl
    ): SecurityWipeService
}
