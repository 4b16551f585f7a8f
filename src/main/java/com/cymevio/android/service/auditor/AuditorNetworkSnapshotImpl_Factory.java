/*
 * Produces AuditorNetworkSnapshotImpl objects from a NetworkStatusProvider reached through a
 * Provider, so the binding decides whether that status source is shared or fresh. get resolves it
 * on each call and forwards it to newInstance.
 */
package com.cymevio.android.service.auditor;

import com.cymevio.android.util.NetworkStatusProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuditorNetworkSnapshotImpl_Factory implements Factory<AuditorNetworkSnapshotImpl> {
  private final Provider<NetworkStatusProvider> networkStatusProvider;

  public AuditorNetworkSnapshotImpl_Factory(
      Provider<NetworkStatusProvider> networkStatusProvider) {
    this.networkStatusProvider = networkStatusProvider;
  }

  @Override
  public AuditorNetworkSnapshotImpl get() {
    return newInstance(networkStatusProvider.get());
  }

  public static AuditorNetworkSnapshotImpl_Factory create(
      Provider<NetworkStatusProvider> networkStatusProvider) {
    return new AuditorNetworkSnapshotImpl_Factory(networkStatusProvider);
  }

  /**
   * Used by get, and usable directly by callers that already hold a NetworkStatusProvider.
   */
  public static AuditorNetworkSnapshotImpl newInstance(NetworkStatusProvider networkStatusProvider) {
    return new AuditorNetworkSnapshotImpl(networkStatusProvider);
  }
}
