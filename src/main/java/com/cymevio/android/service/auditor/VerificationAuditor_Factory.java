package com.cymevio.android.service.auditor;

import com.cymevio.android.domain.repository.DeviceRuntimeStateProvider;
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider;
import com.cymevio.android.domain.signaling.SignalingServerProvider;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

/**
 * Builds VerificationAuditor objects from six dependencies held as Providers. get resolves five of
 * them at once. It wraps the peer data-channel state provider in DoubleCheck.lazy instead, so that
 * dependency is not obtained until the auditor first calls get on the Lazy. After that first call,
 * the Lazy returns the same instance every time.
 */
public final class VerificationAuditor_Factory implements Factory<VerificationAuditor> {
  private final Provider<AuditorLogStoring> storeProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<AuditorNetworkSnapshot> networkSnapshotProvider;

  private final Provider<SignalingServerProvider> signalingServerProvider;

  /**
   * Kept as a Provider and not resolved in get, so that it can be wrapped in a Lazy.
   */
  private final Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider;

  private final Provider<DeviceRuntimeStateProvider> deviceRuntimeStateProvider;

  public VerificationAuditor_Factory(Provider<AuditorLogStoring> storeProvider,
      Provider<Clock> clockProvider, Provider<AuditorNetworkSnapshot> networkSnapshotProvider,
      Provider<SignalingServerProvider> signalingServerProvider,
      Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider,
      Provider<DeviceRuntimeStateProvider> deviceRuntimeStateProvider) {
    this.storeProvider = storeProvider;
    this.clockProvider = clockProvider;
    this.networkSnapshotProvider = networkSnapshotProvider;
    this.signalingServerProvider = signalingServerProvider;
    this.peerDataChannelStateProvider = peerDataChannelStateProvider;
    this.deviceRuntimeStateProvider = deviceRuntimeStateProvider;
  }

  @Override
  public VerificationAuditor get() {
    // DoubleCheck.lazy makes a new Lazy for each get call, so each auditor memoizes its own
    // PeerDataChannelStateProvider; a scoped binding would still hand every auditor the same
    // underlying instance.
    return newInstance(storeProvider.get(), clockProvider.get(), networkSnapshotProvider.get(), signalingServerProvider.get(), DoubleCheck.lazy(peerDataChannelStateProvider), deviceRuntimeStateProvider.get());
  }

  public static VerificationAuditor_Factory create(Provider<AuditorLogStoring> storeProvider,
      Provider<Clock> clockProvider, Provider<AuditorNetworkSnapshot> networkSnapshotProvider,
      Provider<SignalingServerProvider> signalingServerProvider,
      Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider,
      Provider<DeviceRuntimeStateProvider> deviceRuntimeStateProvider) {
    return new VerificationAuditor_Factory(storeProvider, clockProvider, networkSnapshotProvider, signalingServerProvider, peerDataChannelStateProvider, deviceRuntimeStateProvider);
  }

  /**
   * Takes the Lazy itself, so callers outside get must supply their own Lazy, for example one made
   * with DoubleCheck.lazy.
   */
  public static VerificationAuditor newInstance(AuditorLogStoring store, Clock clock,
      AuditorNetworkSnapshot networkSnapshot, SignalingServerProvider signalingServerProvider,
      Lazy<PeerDataChannelStateProvider> peerDataChannelStateProvider,
      DeviceRuntimeStateProvider deviceRuntimeStateProvider) {
    return new VerificationAuditor(store, clock, networkSnapshot, signalingServerProvider, peerDataChannelStateProvider, deviceRuntimeStateProvider);
  }
}
