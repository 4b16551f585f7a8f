/*
 * Builds AppLifecycleObserver instances from ten dependency providers. The graph calls create once
 * with the providers, then calls get whenever an observer is needed. get resolves each provider at
 * that moment and hands the results to newInstance, which is the only place the constructor is
 * called. The providers are held but not resolved until get runs, so building this factory does
 * not build any of the signaling, messaging or coordinator services.
 */
package com.cymevio.android.service.lifecycle;

import com.cymevio.android.domain.repository.CodeRotationProvider;
import com.cymevio.android.domain.signaling.PeerJSClient;
import com.cymevio.android.service.messaging.AckTimeoutManager;
import com.cymevio.android.service.messaging.MessageCleanupService;
import com.cymevio.android.service.messaging.MessagingService;
import com.cymevio.android.service.signaling.PeerDiscoveryService;
import com.cymevio.android.service.signaling.PeerPresenceManager;
import com.cymevio.android.service.signaling.SignalingConnectionManager;
import com.cymevio.android.service.signaling.SignalingRouter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds one provider per constructor parameter and caches nothing, so each get call yields a fresh
 * observer.
 */
public final class AppLifecycleObserver_Factory implements Factory<AppLifecycleObserver> {
  private final Provider<SignalingConnectionManager> signalingConnectionManagerProvider;

  private final Provider<PeerPresenceManager> peerPresenceManagerProvider;

  private final Provider<PeerDiscoveryService> peerDiscoveryServiceProvider;

  private final Provider<MessagingService> messagingServiceProvider;

  private final Provider<SignalingRouter> signalingRouterProvider;

  private final Provider<MessageCleanupService> messageCleanupServiceProvider;

  private final Provider<CodeRotationProvider> codeRotationProvider;

  private final Provider<PeerJSClient> peerJSClientProvider;

  private final Provider<AckTimeoutManager> ackTimeoutManagerProvider;

  /**
   * Listed last to match the last constructor parameter of AppLifecycleObserver; the three
   * parallel parameter lists in this class must keep the same order.
   */
  private final Provider<BackgroundConnectionCoordinator> backgroundCoordinatorProvider;

  public AppLifecycleObserver_Factory(
      Provider<SignalingConnectionManager> signalingConnectionManagerProvider,
      Provider<PeerPresenceManager> peerPresenceManagerProvider,
      Provider<PeerDiscoveryService> peerDiscoveryServiceProvider,
      Provider<MessagingService> messagingServiceProvider,
      Provider<SignalingRouter> signalingRouterProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider,
      Provider<CodeRotationProvider> codeRotationProvider,
      Provider<PeerJSClient> peerJSClientProvider,
      Provider<AckTimeoutManager> ackTimeoutManagerProvider,
      Provider<BackgroundConnectionCoordinator> backgroundCoordinatorProvider) {
    this.signalingConnectionManagerProvider = signalingConnectionManagerProvider;
    this.peerPresenceManagerProvider = peerPresenceManagerProvider;
    this.peerDiscoveryServiceProvider = peerDiscoveryServiceProvider;
    this.messagingServiceProvider = messagingServiceProvider;
    this.signalingRouterProvider = signalingRouterProvider;
    this.messageCleanupServiceProvider = messageCleanupServiceProvider;
    this.codeRotationProvider = codeRotationProvider;
    this.peerJSClientProvider = peerJSClientProvider;
    this.ackTimeoutManagerProvider = ackTimeoutManagerProvider;
    this.backgroundCoordinatorProvider = backgroundCoordinatorProvider;
  }

  @Override
  public AppLifecycleObserver get() {
    // Java evaluates these arguments left to right, so the ten providers are resolved in
    // declaration order. If resolving one throws, the ones after it are not reached for this call.
    // Every call resolves every provider again and constructs a new AppLifecycleObserver.
    return newInstance(signalingConnectionManagerProvider.get(), peerPresenceManagerProvider.get(), peerDiscoveryServiceProvider.get(), messagingServiceProvider.get(), signalingRouterProvider.get(), messageCleanupServiceProvider.get(), codeRotationProvider.get(), peerJSClientProvider.get(), ackTimeoutManagerProvider.get(), backgroundCoordinatorProvider.get());
  }

  /**
   * Static entry point that only stores the given providers and resolves none of them, so wiring
   * the factory does not yet require any dependency to be buildable.
   */
  public static AppLifecycleObserver_Factory create(
      Provider<SignalingConnectionManager> signalingConnectionManagerProvider,
      Provider<PeerPresenceManager> peerPresenceManagerProvider,
      Provider<PeerDiscoveryService> peerDiscoveryServiceProvider,
      Provider<MessagingService> messagingServiceProvider,
      Provider<SignalingRouter> signalingRouterProvider,
      Provider<MessageCleanupService> messageCleanupServiceProvider,
      Provider<CodeRotationProvider> codeRotationProvider,
      Provider<PeerJSClient> peerJSClientProvider,
      Provider<AckTimeoutManager> ackTimeoutManagerProvider,
      Provider<BackgroundConnectionCoordinator> backgroundCoordinatorProvider) {
    return new AppLifecycleObserver_Factory(signalingConnectionManagerProvider, peerPresenceManagerProvider, peerDiscoveryServiceProvider, messagingServiceProvider, signalingRouterProvider, messageCleanupServiceProvider, codeRotationProvider, peerJSClientProvider, ackTimeoutManagerProvider, backgroundCoordinatorProvider);
  }

  /**
   * Builds an observer directly from already-resolved dependencies and skips the providers. The
   * parameter order here is positional and must match the AppLifecycleObserver constructor
   * exactly.
   */
  public static AppLifecycleObserver newInstance(
      SignalingConnectionManager signalingConnectionManager,
      PeerPresenceManager peerPresenceManager, PeerDiscoveryService peerDiscoveryService,
      MessagingService messagingService, SignalingRouter signalingRouter,
      MessageCleanupService messageCleanupService, CodeRotationProvider codeRotationProvider,
      PeerJSClient peerJSClient, AckTimeoutManager ackTimeoutManager,
      BackgroundConnectionCoordinator backgroundCoordinator) {
    return new AppLifecycleObserver(signalingConnectionManager, peerPresenceManager, peerDiscoveryService, messagingService, signalingRouter, messageCleanupService, codeRotationProvider, peerJSClient, ackTimeoutManager, backgroundCoordinator);
  }
}
