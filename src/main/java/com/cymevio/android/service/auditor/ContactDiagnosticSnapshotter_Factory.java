/*
 * Builds ContactDiagnosticSnapshotter objects from a contact repository, an online-peer snapshot
 * source, a peer data-channel state source and a Clock. Each sits behind a Provider field and is
 * resolved only inside get, one call each, in the order newInstance declares them. The constructor
 * and create both just store the four providers. newInstance is the direct constructor call,
 * shared by get and by any caller that already holds the dependencies.
 */
package com.cymevio.android.service.auditor;

import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider;
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class ContactDiagnosticSnapshotter_Factory implements Factory<ContactDiagnosticSnapshotter> {
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider;

  private final Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider;

  /**
   * Supplied through the graph, so whichever Clock is bound there, including a fixed one, is what
   * the snapshotter receives.
   */
  private final Provider<Clock> clockProvider;

  public ContactDiagnosticSnapshotter_Factory(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider,
      Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider,
      Provider<Clock> clockProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.onlinePeerSnapshotProvider = onlinePeerSnapshotProvider;
    this.peerDataChannelStateProvider = peerDataChannelStateProvider;
    this.clockProvider = clockProvider;
  }

  @Override
  public ContactDiagnosticSnapshotter get() {
    // Each of the four providers is asked once per get, left to right; the argument order must
    // match newInstance's parameter list.
    return newInstance(contactRepositoryProvider.get(), onlinePeerSnapshotProvider.get(), peerDataChannelStateProvider.get(), clockProvider.get());
  }

  public static ContactDiagnosticSnapshotter_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider,
      Provider<PeerDataChannelStateProvider> peerDataChannelStateProvider,
      Provider<Clock> clockProvider) {
    return new ContactDiagnosticSnapshotter_Factory(contactRepositoryProvider, onlinePeerSnapshotProvider, peerDataChannelStateProvider, clockProvider);
  }

  public static ContactDiagnosticSnapshotter newInstance(ContactRepository contactRepository,
      OnlinePeerSnapshotProvider onlinePeerSnapshotProvider,
      PeerDataChannelStateProvider peerDataChannelStateProvider, Clock clock) {
    return new ContactDiagnosticSnapshotter(contactRepository, onlinePeerSnapshotProvider, peerDataChannelStateProvider, clock);
  }
}
