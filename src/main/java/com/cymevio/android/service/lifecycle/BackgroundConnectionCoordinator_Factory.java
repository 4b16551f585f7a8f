/*
 * Supplies BackgroundConnectionCoordinator objects by resolving a PeerJSClient, a CallManager and
 * a CoroutineScope from their providers on each get call and passing them to the constructor
 * through newInstance.
 */
package com.cymevio.android.service.lifecycle;

import com.cymevio.android.domain.signaling.PeerJSClient;
import com.cymevio.android.service.call.CallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class BackgroundConnectionCoordinator_Factory implements Factory<BackgroundConnectionCoordinator> {
  private final Provider<PeerJSClient> peerJSClientProvider;

  private final Provider<CallManager> callManagerProvider;

  /**
   * The coroutine scope comes from the graph rather than being created here, so the coordinator's
   * work runs in whatever scope that binding supplies, and this factory never cancels it.
   */
  private final Provider<CoroutineScope> scopeProvider;

  public BackgroundConnectionCoordinator_Factory(Provider<PeerJSClient> peerJSClientProvider,
      Provider<CallManager> callManagerProvider, Provider<CoroutineScope> scopeProvider) {
    this.peerJSClientProvider = peerJSClientProvider;
    this.callManagerProvider = callManagerProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public BackgroundConnectionCoordinator get() {
    // Resolves all three providers on every call; no instance is cached here.
    return newInstance(peerJSClientProvider.get(), callManagerProvider.get(), scopeProvider.get());
  }

  public static BackgroundConnectionCoordinator_Factory create(
      Provider<PeerJSClient> peerJSClientProvider, Provider<CallManager> callManagerProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new BackgroundConnectionCoordinator_Factory(peerJSClientProvider, callManagerProvider, scopeProvider);
  }

  public static BackgroundConnectionCoordinator newInstance(PeerJSClient peerJSClient,
      CallManager callManager, CoroutineScope scope) {
    return new BackgroundConnectionCoordinator(peerJSClient, callManager, scope);
  }
}
