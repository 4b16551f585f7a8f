/*
 * Wires the audit subsystem into Hilt's singleton component. Interface bindings map each auditor
 * abstraction to its concrete class, and the companion object supplies values that need
 * construction logic. The file-backed log store is built once by provideAuditorLogStore. It is
 * reached through two bindings: as AuditorLogStoring and as a member of the WipeLifecycleListener
 * set. Named String and Boolean providers expose recipient settings taken from AuditorConstants.
 */
package com.cymevio.android.di

import android.content.Context
import com.cymevio.android.domain.repository.DeviceRuntimeStateProvider
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.signaling.SignalingServerProvider
import com.cymevio.android.service.auditor.AndroidDeviceRuntimeStateProvider
import com.cymevio.android.service.auditor.AuditorConstants
import com.cymevio.android.service.auditor.AuditorLogStoring
import com.cymevio.android.service.auditor.AuditorNetworkSnapshot
import com.cymevio.android.service.auditor.AuditorNetworkSnapshotImpl
import com.cymevio.android.service.auditor.AuditorReporter
import com.cymevio.android.service.auditor.AuditorReporting
import com.cymevio.android.service.auditor.FileBackedAuditorLogStore
import com.cymevio.android.service.auditor.PeerJSSignalingServerProvider
import com.cymevio.android.service.auditor.VerificationAuditing
import com.cymevio.android.service.auditor.VerificationAuditor
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet
import java.io.File
import java.time.Clock
import javax.inject.Named
import javax.inject.Singleton

/**
 * Hilt module for audit-related bindings: the signaling provider,
 * device state provider, and the file-backed `AuditorLogStore` (plus
 * its `WipeLifecycleListener` registration).
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class AuditorModule {

    @Binds
    @Singleton
    abstract fun bindSignalingServerProvider(
        impl: PeerJSSignalingServerProvider,
    ): SignalingServerProvider

    @Binds
    @Singleton
    abstract fun bindDeviceRuntimeStateProvider(
        impl: AndroidDeviceRuntimeStateProvider,
    ): DeviceRuntimeStateProvider

    @Binds
    @Singleton
    abstract fun bindAuditorLogStoring(impl: FileBackedAuditorLogStore): AuditorLogStoring

    @Binds
    @Singleton
    abstract fun bindVerificationAuditing(impl: VerificationAuditor): VerificationAuditing

    @Binds
    @Singleton
    abstract fun bindAuditorReporting(impl: AuditorReporter): AuditorReporting

    /**
     * Adds the log store to the multibound WipeLifecycleListener set. This binding needs no scope
     * of its own because the bound implementation is already a singleton, so this set entry is the
     * same object that is injected as AuditorLogStoring.
     */
    @Binds
    @IntoSet
    abstract fun bindAuditorLogStoreAsWipeListener(
        impl: FileBackedAuditorLogStore,
    ): WipeLifecycleListener

    @Binds
    @Singleton
    abstract fun bindAuditorNetworkSnapshot(
        impl: AuditorNetworkSnapshotImpl,
    ): AuditorNetworkSnapshot

    companion object {

        @Provides
        @Singleton
        fun provideAuditorLogStore(
            @ApplicationContext context: Context,
        ): FileBackedAuditorLogStore {
            // The live buffer directory sits under filesDir, while legacy names the cacheDir
            // location that the migration reads from.
            val target = File(context.filesDir, "auditor")
            val legacy = File(context.cacheDir, "auditor")
            // Move a buffer left under cacheDir by older builds into filesDir.
            FileBackedAuditorLogStore.migrateLegacyBufferDir(legacy, target)
            // Construction happens only after migrateLegacyBufferDir returns, so the store is
            // created over the directory as it stands after any move.
            return FileBackedAuditorLogStore(
                target,
                50,
            )
        }

        /**
         * Unqualified Clock injections across the singleton graph receive the system clock in UTC.
         */
        @Provides
        @Singleton
        fun provideAuditorClock(): Clock = Clock.systemUTC()

        @Provides
        @Singleton
        @Named("auditorRecipient")
        fun provideAuditorRecipient(): String = AuditorConstants.recipient

        @Provides
        @Singleton
        @Named("auditorRecipientLocked")
        fun provideAuditorRecipientLocked(): Boolean = AuditorConstants.recipientLocked
    }
}
