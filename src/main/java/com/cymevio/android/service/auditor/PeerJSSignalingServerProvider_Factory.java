/*
 * Yields PeerJSSignalingServerProvider objects that take a PeerJSClient: get asks the stored
 * client provider for a client and passes it to newInstance, which calls the constructor; create
 * is a static form of the constructor.
 */
package com.cymevio.android.service.auditor;

import com.cymevio.android.domain.signaling.PeerJSClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PeerJSSignalingServerProvider_Factory implements Factory<PeerJSSignalingServerProvider> {
  private final Provider<PeerJSClient> clientProvider;

  public PeerJSSignalingServerProvider_Factory(Provider<PeerJSClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public PeerJSSignalingServerProvider get() {
    return newInstance(clientProvider.get());
  }

  public static PeerJSSignalingServerProvider_Factory create(
      Provider<PeerJSClient> clientProvider) {
    return new PeerJSSignalingServerProvider_Factory(clientProvider);
  }

  /**
   * Callable directly when a PeerJSClient is already at hand.
   */
  public static PeerJSSignalingServerProvider newInstance(PeerJSClient client) {
    return new PeerJSSignalingServerProvider(client);
  }
}
