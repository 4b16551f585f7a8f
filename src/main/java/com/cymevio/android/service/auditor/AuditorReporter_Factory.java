/*
 * Builds AuditorReporter objects for Dagger from eight dependencies, each held as a Provider so
 * that nothing is resolved until get runs. get calls every provider once, left to right, in the
 * order the AuditorReporter constructor expects, and passes the results to newInstance. The public
 * constructor and the static create both only store the providers. The recipient and the lock flag
 * come through plain String and Boolean providers, so whatever bindings supply those types here
 * decide their values.
 */
package com.cymevio.android.service.auditor;

import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider;
import com.cymevio.android.domain.signaling.SignalingServerProvider;

import dagger.internal.Factory;

import java.time.Clock;

import javax.inject.Provider;

public final class AuditorReporter_Factory implements Factory<AuditorReporter> {
  private final Provider<AuditorLogStoring> storeProvider;

  private final Provider<AuditorDeviceInfoFactory> deviceInfoFactoryProvider;

  /**
   * The recipient string is read from this provider on every get, so each new reporter sees the
   * value the binding returns at that moment.
   */
  private final Provider<String> recipientProvider;

  /**
   * The Boolean from this provider is unboxed into newInstance's primitive boolean parameter, so
   * the provider must not yield null, or get throws NullPointerException.
   */
  private final Provider<Boolean> lockRecipientProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<SignalingServerProvider> signalingServerProvider;

  private final Provider<ContactDiagnosticSnapshotter> contactDiagnosticSnapshotterProvider;

  private final Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider;

  public AuditorReporter_Factory(Provider<AuditorLogStoring> storeProvider,
      Provider<AuditorDeviceInfoFactory> deviceInfoFactoryProvider,
      Provider<String> recipientProvider, Provider<Boolean> lockRecipientProvider,
      Provider<Clock> clockProvider, Provider<SignalingServerProvider> signalingServerProvider,
      Provider<ContactDiagnosticSnapshotter> contactDiagnosticSnapshotterProvider,
      Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider) {
    this.storeProvider = storeProvider;
    this.deviceInfoFactoryProvider = deviceInfoFactoryProvider;
    this.recipientProvider = recipientProvider;
    this.lockRecipientProvider = lockRecipientProvider;
    this.clockProvider = clockProvider;
    this.signalingServerProvider = signalingServerProvider;
    this.contactDiagnosticSnapshotterProvider = contactDiagnosticSnapshotterProvider;
    this.onlinePeerSnapshotProvider = onlinePeerSnapshotProvider;
  }

  @Override
  public AuditorReporter get() {
    // Arguments must stay in the same order as newInstance's parameters. Each provider is called
    // exactly once per get, so a new reporter receives whatever instances the providers currently
    // return.
    return newInstance(storeProvider.get(), deviceInfoFactoryProvider.get(), recipientProvider.get(), lockRecipientProvider.get(), clockProvider.get(), signalingServerProvider.get(), contactDiagnosticSnapshotterProvider.get(), onlinePeerSnapshotProvider.get());
  }

  public static AuditorReporter_Factory create(Provider<AuditorLogStoring> storeProvider,
      Provider<AuditorDeviceInfoFactory> deviceInfoFactoryProvider,
      Provider<String> recipientProvider, Provider<Boolean> lockRecipientProvider,
      Provider<Clock> clockProvider, Provider<SignalingServerProvider> signalingServerProvider,
      Provider<ContactDiagnosticSnapshotter> contactDiagnosticSnapshotterProvider,
      Provider<OnlinePeerSnapshotProvider> onlinePeerSnapshotProvider) {
    return new AuditorReporter_Factory(storeProvider, deviceInfoFactoryProvider, recipientProvider, lockRecipientProvider, clockProvider, signalingServerProvider, contactDiagnosticSnapshotterProvider, onlinePeerSnapshotProvider);
  }

  /**
   * Direct constructor wrapper shared by get and by callers holding the dependencies;
   * lockRecipient is primitive here, which is where the Boolean is unboxed.
   */
  public static AuditorReporter newInstance(AuditorLogStoring store,
      AuditorDeviceInfoFactory deviceInfoFactory, String recipient, boolean lockRecipient,
      Clock clock, SignalingServerProvider signalingServerProvider,
      ContactDiagnosticSnapshotter contactDiagnosticSnapshotter,
      OnlinePeerSnapshotProvider onlinePeerSnapshotProvider) {
    return new AuditorReporter(store, deviceInfoFactory, recipient, lockRecipient, clock, signalingServerProvider, contactDiagnosticSnapshotter, onlinePeerSnapshotProvider);
  }
}
