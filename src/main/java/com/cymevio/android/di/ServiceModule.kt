/*
 * Binds service and presenter classes to the narrower domain interfaces that other code injects,
 * and collects the classes that react to a wipe into one Set<WipeLifecycleListener> through Dagger
 * multibindings. Several classes appear under more than one key. IdentityRotationToastCoordinator
 * serves three keys, and CodeRotationService, BilateralHandshakeService, PeerDiscoveryService,
 * MessagingConnectionManager, IdentityRotationBus, SignalingConnectionManager and
 * VerificationFailedToastCoordinator serve two each. None of these bindings is scoped, so whether
 * the keys of one class reach a single shared object depends only on that class's own scope
 * annotation. Each @IntoSet method adds one element to the wipe-listener set, and this module
 * contributes ten.
 */
package com.cymevio.android.di

import com.cymevio.android.domain.events.IdentityRotationEventBus
import com.cymevio.android.domain.events.IdentityRotationEventEmitter
import com.cymevio.android.domain.repository.AudioRecorder
import com.cymevio.android.domain.repository.CodeRotationProvider
import com.cymevio.android.domain.repository.IdentityRotationDedupCleaner
import com.cymevio.android.domain.repository.MessageExpirationProvider
import com.cymevio.android.domain.repository.NetworkHealthProvider
import com.cymevio.android.domain.repository.NotificationCleaner
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.domain.repository.PeerHandshakeStateCleaner
import com.cymevio.android.domain.repository.PeerPresenceRepository
import com.cymevio.android.domain.repository.SignalingStateProvider
import com.cymevio.android.domain.repository.TransferProgressProvider
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner
import com.cymevio.android.domain.repository.WipeLifecycleListener
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase
import com.cymevio.android.presentation.state.IdentityRotationToastCoordinator
import com.cymevio.android.presentation.state.IdentityRotationToastSource
import com.cymevio.android.presentation.state.VerificationFailedToastCoordinator
import com.cymevio.android.service.audio.AudioRecorderManager
import com.cymevio.android.service.call.CallManagerImpl
import com.cymevio.android.service.call.CallStateMachine
import com.cymevio.android.service.identity.BilateralHandshakeService
import com.cymevio.android.service.identity.CodeRotationService
import com.cymevio.android.service.identity.ContactCodeResetCoordinator
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.identity.IdentityRotationBus
import com.cymevio.android.service.messaging.ActiveTransferTracker
import com.cymevio.android.service.messaging.FileSendQueueManager
import com.cymevio.android.service.messaging.FileTransferResumeManager
import com.cymevio.android.service.messaging.MessageExpirationService
import com.cymevio.android.service.messaging.MessagingConnectionManager
import com.cymevio.android.service.notification.MessageNotificationService
import com.cymevio.android.service.signaling.NetworkHealthMonitor
import com.cymevio.android.service.signaling.PeerDiscoveryService
import com.cymevio.android.service.signaling.PeerPresenceManager
import com.cymevio.android.service.signaling.SignalingConnectionManager
import com.cymevio.android.service.signaling.SignalingRouter

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

/**
 * Installed in SingletonComponent, so these keys can be injected into anything built from the
 * application-level graph.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class ServiceModule {

    /**
     * This binding is unscoped, so it caches nothing under the PeerPresenceRepository key, and
     * each injection gets whatever PeerPresenceManager's own scope provides.
     */
    @Binds
    abstract fun bindPeerPresenceRepository(
        impl: PeerPresenceManager
    ): PeerPresenceRepository

    /**
     * AudioRecorderManager must be constructible by Dagger, and callers depend only on the
     * AudioRecorder interface.
     */
    @Binds
    abstract fun bindAudioRecorder(
        impl: AudioRecorderManager
    ): AudioRecorder

    /**
     * PeerDiscoveryService also backs OnlinePeerSnapshotProvider further down, and both keys reach
     * one object only if the class itself is scoped.
     */
    @Binds
    abstract fun bindPeerDiscoveryRepository(
        impl: PeerDiscoveryService
    ): PeerDiscoveryRepository

    // === Panic Wipe ===

    @Binds
    abstract fun bindNotificationCleaner(
        impl: MessageNotificationService
    ): NotificationCleaner

    // === Code Rotation ===

    @Binds
    abstract fun bindCodeRotationProvider(
        impl: CodeRotationService
    ): com.cymevio.android.domain.repository.CodeRotationProvider

    // === Contact Code Reset ===

    @Binds
    abstract fun bindResetContactCodeUseCase(
        impl: ContactCodeResetCoordinator
    ): ResetContactCodeUseCase

    // === Identity Rotation ===

    @Binds
    abstract fun bindIdentityRotationEventBus(
        impl: IdentityRotationBus
    ): com.cymevio.android.domain.events.IdentityRotationEventBus

    /**
     * IdentityRotationBus is bound as both the event bus and the emitter. An emit through this key
     * is seen through the bus key only when both resolve to one object, which depends on
     * IdentityRotationBus's own scope.
     */
    @Binds
    abstract fun bindIdentityRotationEventEmitter(
        impl: IdentityRotationBus
    ): com.cymevio.android.domain.events.IdentityRotationEventEmitter

    // Narrow IdentityRotationToastSource facet of IdentityRotationToastCoordinator.
    @Binds
    abstract fun bindIdentityRotationToastSource(
        impl: IdentityRotationToastCoordinator
    ): IdentityRotationToastSource

    /**
     * BilateralHandshakeService is exposed here as a cleaner and is also added to the
     * wipe-listener set below.
     */
    @Binds
    abstract fun bindPeerHandshakeStateCleaner(
        impl: BilateralHandshakeService
    ): PeerHandshakeStateCleaner

    // === Transfer Coordination ===

    @Binds
    abstract fun bindTransferProgressProvider(
        impl: com.cymevio.android.service.messaging.ActiveTransferTracker
    ): com.cymevio.android.domain.repository.TransferProgressProvider

    // === Handshake transport ===
    // MessagingConnectionManager implements HandshakeChannelSender.
    @Binds
    abstract fun bindHandshakeChannelSender(
        impl: com.cymevio.android.service.messaging.MessagingConnectionManager
    ): HandshakeChannelSender

    // === PeerDataChannelStateProvider ===
    @Binds
    abstract fun bindPeerDataChannelStateProvider(
        impl: com.cymevio.android.service.messaging.MessagingConnectionManager
    ): com.cymevio.android.domain.repository.PeerDataChannelStateProvider

    // === MessageExpirationProvider ===
    @Binds
    abstract fun bindMessageExpirationProvider(
        impl: com.cymevio.android.service.messaging.MessageExpirationService
    ): com.cymevio.android.domain.repository.MessageExpirationProvider

    // === Identity Rotation Pipeline ===

    @Binds
    abstract fun bindOnlinePeerSnapshotProvider(
        impl: com.cymevio.android.service.signaling.PeerDiscoveryService
    ): OnlinePeerSnapshotProvider

    /**
     * This is the third key for IdentityRotationToastCoordinator, after
     * IdentityRotationToastSource above and before its wipe-listener entry below.
     */
    @Binds
    abstract fun bindIdentityRotationDedupCleaner(
        impl: IdentityRotationToastCoordinator
    ): IdentityRotationDedupCleaner

    // === WipeLifecycleListener Multibindings ===

    @Binds
    @IntoSet
    abstract fun bindCodeRotationServiceAsWipeListener(
        impl: CodeRotationService
    ): WipeLifecycleListener

    @Binds
    @IntoSet
    abstract fun bindBilateralHandshakeServiceAsWipeListener(
        impl: BilateralHandshakeService
    ): WipeLifecycleListener

    @Binds
    @IntoSet
    abstract fun bindCallManagerAsWipeListener(
        impl: com.cymevio.android.service.call.CallManagerImpl
    ): WipeLifecycleListener

    /**
     * CallStateMachine joins the wipe-listener set as its own element, separate from
     * CallManagerImpl.
     */
    @Binds
    @IntoSet
    abstract fun bindCallStateMachineAsWipeListener(
        impl: com.cymevio.android.service.call.CallStateMachine
    ): WipeLifecycleListener

    /**
     * FileSendQueueManager is not exposed under any other interface in this module and is injected
     * here only as a wipe listener.
     */
    @Binds
    @IntoSet
    abstract fun bindFileSendQueueManagerAsWipeListener(
        impl: com.cymevio.android.service.messaging.FileSendQueueManager
    ): WipeLifecycleListener

    /**
     * FileTransferResumeManager, like FileSendQueueManager, has this set entry as its only binding
     * in this module.
     */
    @Binds
    @IntoSet
    abstract fun bindFileTransferResumeManagerAsWipeListener(
        impl: com.cymevio.android.service.messaging.FileTransferResumeManager
    ): WipeLifecycleListener

    /**
     * The coordinator's toast-source, dedup-cleaner and wipe-listener roles all share one object
     * only if IdentityRotationToastCoordinator carries its own scope.
     */
    @Binds
    @IntoSet
    abstract fun bindIdentityRotationToastCoordinatorAsWipeListener(
        impl: IdentityRotationToastCoordinator
    ): WipeLifecycleListener

    /**
     * SignalingConnectionManager is both a wipe listener and the SignalingStateProvider bound
     * below.
     */
    @Binds
    @IntoSet
    abstract fun bindSignalingConnectionManagerAsWipeListener(
        impl: SignalingConnectionManager
    ): WipeLifecycleListener

    /**
     * SignalingRouter is bound here only as a set element, so it appears under no single-interface
     * key in this module.
     */
    @Binds
    @IntoSet
    abstract fun bindSignalingRouterAsWipeListener(
        impl: SignalingRouter
    ): WipeLifecycleListener

    // === Network Health Monitor ===

    @Binds
    abstract fun bindNetworkHealthProvider(
        impl: com.cymevio.android.service.signaling.NetworkHealthMonitor
    ): com.cymevio.android.domain.repository.NetworkHealthProvider

    // === SignalingStateProvider ===

    @Binds
    abstract fun bindSignalingStateProvider(
        impl: com.cymevio.android.service.signaling.SignalingConnectionManager
    ): SignalingStateProvider

    // === VerificationFailedToastCoordinator — failure toast pipeline ===
    // Exposed as VerificationFailureDedupCleaner and as a WipeLifecycleListener.
    @Binds
    abstract fun bindVerificationFailureDedupCleaner(
        impl: com.cymevio.android.presentation.state.VerificationFailedToastCoordinator
    ): com.cymevio.android.domain.repository.VerificationFailureDedupCleaner

    /**
     * This is the second key for VerificationFailedToastCoordinator and the last of the ten
     * wipe-listener contributions in this module.
     */
    @Binds
    @IntoSet
    abstract fun bindVerificationFailedToastCoordinatorAsWipeListener(
        impl: com.cymevio.android.presentation.state.VerificationFailedToastCoordinator
    ): WipeLifecycleListener

}
