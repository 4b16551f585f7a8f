/*
 * Maps the app's repository, storage, wipe and verification interfaces to concrete classes in
 * Hilt's application-wide SingletonComponent. The abstract @Binds methods are never called at
 * runtime. Dagger reads each parameter type as the implementation and each return type as the key,
 * so a constructor that asks for ContactRepository receives a ContactRepositoryImpl. Every binding
 * here carries @Singleton, so each interface key resolves to one cached object for the life of the
 * component. Two implementations stand behind more than one key: FileStorageRepositoryImpl behind
 * two and InstanceVerificationService behind four.
 */
package com.cymevio.android.di

import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.data.repository.CryptoKeyProviderImpl
import com.cymevio.android.data.repository.DatabaseWiperImpl
import com.cymevio.android.data.repository.FileStorageRepositoryImpl
import com.cymevio.android.data.repository.FileTransferRepositoryImpl
import com.cymevio.android.data.repository.IdentityRotationToastDedupStoreImpl
import com.cymevio.android.data.repository.KeystoreWiperImpl
import com.cymevio.android.data.repository.MessageRepositoryImpl
import com.cymevio.android.data.repository.QueuedMessageRepositoryImpl
import com.cymevio.android.data.repository.ReplayNonceRepositoryImpl
import com.cymevio.android.data.repository.UserRepositoryImpl
import com.cymevio.android.data.repository.VerificationToastDedupStoreImpl
import com.cymevio.android.data.repository.WalCheckpointProviderImpl
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.DatabaseWiper
import com.cymevio.android.domain.repository.FileStagingStorage
import com.cymevio.android.domain.repository.FileStorageRepository
import com.cymevio.android.domain.repository.FileTransferRepository
import com.cymevio.android.domain.repository.IdentityRotationToastDedupStore
import com.cymevio.android.domain.repository.InstancePeerProgressEmitter
import com.cymevio.android.domain.repository.InstanceStuckEmitter
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import com.cymevio.android.domain.repository.KeystoreWiper
import com.cymevio.android.domain.repository.MessageRepository
import com.cymevio.android.domain.repository.QueuedMessageRepository
import com.cymevio.android.domain.repository.ReplayNonceRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.domain.repository.VerificationEventBus
import com.cymevio.android.domain.repository.VerificationToastDedupStore
import com.cymevio.android.domain.repository.WalCheckpointProvider
import com.cymevio.android.service.identity.InstanceVerificationService

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/**
 * Repository binding module.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    // ===== Contact Management =====

    @Binds
    @Singleton
    abstract fun bindContactRepository(
        impl: ContactRepositoryImpl
    ): ContactRepository

    @Binds
    @Singleton
    abstract fun bindUserRepository(
        impl: UserRepositoryImpl
    ): UserRepository

    // ===== Messaging =====

    @Binds
    @Singleton
    abstract fun bindMessageRepository(
        impl: MessageRepositoryImpl
    ): MessageRepository

    /**
     * Dagger can build QueuedMessageRepositoryImpl only if it has an injectable constructor or its
     * own binding, and a missing one fails at compile time rather than at runtime.
     */
    @Binds
    @Singleton
    abstract fun bindQueuedMessageRepository(
        impl: QueuedMessageRepositoryImpl
    ): QueuedMessageRepository

    /**
     * Scoped, so all injectors of ReplayNonceRepository read and write through one shared
     * ReplayNonceRepositoryImpl and not through separate copies.
     */
    @Binds
    @Singleton
    abstract fun bindReplayNonceRepository(
        impl: ReplayNonceRepositoryImpl
    ): ReplayNonceRepository

    // ===== File Transfer =====

    @Binds
    @Singleton
    abstract fun bindFileTransferRepository(
        impl: FileTransferRepositoryImpl
    ): FileTransferRepository

    @Binds
    @Singleton
    abstract fun bindFileStorageRepository(
        impl: FileStorageRepositoryImpl
    ): FileStorageRepository

    // Same impl, also exposed under the FileStagingStorage interface.
    @Binds
    @Singleton
    abstract fun bindFileStagingStorage(
        impl: FileStorageRepositoryImpl
    ): com.cymevio.android.domain.repository.FileStagingStorage

    // ===== Identity Rotation =====

    @Binds
    @Singleton
    abstract fun bindIdentityRotationToastDedupStore(
        impl: IdentityRotationToastDedupStoreImpl
    ): IdentityRotationToastDedupStore

    // ===== Verification Toasts =====

    @Binds
    @Singleton
    abstract fun bindVerificationToastDedupStore(
        impl: VerificationToastDedupStoreImpl
    ): VerificationToastDedupStore

    // ===== Cryptographic Key Provisioning =====

    @Binds
    @Singleton
    abstract fun bindCryptoKeyProvider(
        impl: CryptoKeyProviderImpl
    ): CryptoKeyProvider

    // ===== Panic Wipe =====

    @Binds
    @Singleton
    abstract fun bindDatabaseWiper(impl: DatabaseWiperImpl): DatabaseWiper

    /**
     * The wipe-related bindings are scoped too, so any caller that injects KeystoreWiper reaches
     * the same KeystoreWiperImpl object.
     */
    @Binds
    @Singleton
    abstract fun bindKeystoreWiper(impl: KeystoreWiperImpl): KeystoreWiper

    /**
     * Removing this binding while any class still injects WalCheckpointProvider makes the Dagger
     * graph fail to compile, not fail when the app runs.
     */
    @Binds
    @Singleton
    abstract fun bindWalCheckpointProvider(impl: WalCheckpointProviderImpl): WalCheckpointProvider

    // ===== Instance Emitters =====
    // All of these interfaces are backed by InstanceVerificationService.

    @Binds
    @Singleton
    abstract fun bindInstancePeerProgressEmitter(
        impl: com.cymevio.android.service.identity.InstanceVerificationService
    ): com.cymevio.android.domain.repository.InstancePeerProgressEmitter

    /**
     * This is the second of four keys served by InstanceVerificationService. Because each scoped
     * key caches separately, all four resolve to one shared object only when
     * InstanceVerificationService carries its own singleton scope.
     */
    @Binds
    @Singleton
    abstract fun bindInstanceStuckEmitter(
        impl: com.cymevio.android.service.identity.InstanceVerificationService
    ): com.cymevio.android.domain.repository.InstanceStuckEmitter

    /**
     * Callers that inject InstanceVerifiedEmitter see only that interface's members, even though
     * the object behind it also serves the other three keys.
     */
    @Binds
    @Singleton
    abstract fun bindInstanceVerifiedEmitter(
        impl: com.cymevio.android.service.identity.InstanceVerificationService
    ): com.cymevio.android.domain.repository.InstanceVerifiedEmitter

    /**
     * If code reports events through one emitter key and listens through VerificationEventBus, it
     * sees them only when both keys resolve to the same InstanceVerificationService object.
     */
    @Binds
    @Singleton
    abstract fun bindVerificationEventBus(
        impl: com.cymevio.android.service.identity.InstanceVerificationService
    ): com.cymevio.android.domain.repository.VerificationEventBus
}
