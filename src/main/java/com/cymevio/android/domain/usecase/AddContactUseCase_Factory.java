/*
 * Builds AddContactUseCase objects for Dagger. One Provider is held per constructor dependency,
 * and each get() call takes a value from every provider and passes them to newInstance, which runs
 * the constructor. create() wraps the three providers, while newInstance can be called directly
 * with dependencies that are already built.
 */
package com.cymevio.android.domain.usecase;

import com.cymevio.android.domain.log.Logger;
import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.PeerDiscoveryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AddContactUseCase_Factory implements Factory<AddContactUseCase> {
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<PeerDiscoveryRepository> peerDiscoveryRepositoryProvider;

  private final Provider<Logger> loggerProvider;

  /**
   * Only stores the providers, so no dependency is resolved until get() runs.
   */
  public AddContactUseCase_Factory(Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerDiscoveryRepository> peerDiscoveryRepositoryProvider,
      Provider<Logger> loggerProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.peerDiscoveryRepositoryProvider = peerDiscoveryRepositoryProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public AddContactUseCase get() {
    // Providers are asked in constructor order, and a throwing provider stops the call before any
    // use case is built; whether a value is shared or new is up to each provider's binding.
    return newInstance(contactRepositoryProvider.get(), peerDiscoveryRepositoryProvider.get(), loggerProvider.get());
  }

  public static AddContactUseCase_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<PeerDiscoveryRepository> peerDiscoveryRepositoryProvider,
      Provider<Logger> loggerProvider) {
    return new AddContactUseCase_Factory(contactRepositoryProvider, peerDiscoveryRepositoryProvider, loggerProvider);
  }

  public static AddContactUseCase newInstance(ContactRepository contactRepository,
      PeerDiscoveryRepository peerDiscoveryRepository, Logger logger) {
    return new AddContactUseCase(contactRepository, peerDiscoveryRepository, logger);
  }
}
