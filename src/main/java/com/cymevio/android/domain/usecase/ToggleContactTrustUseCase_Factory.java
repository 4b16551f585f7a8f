/*
 * Builds ToggleContactTrustUseCase objects for Dagger from providers for the contact repository,
 * the InstanceVerifiedEmitter and the logger. Each get() call takes one value from each provider
 * in parameter order and passes them to newInstance, which runs the constructor. create() wraps
 * the providers, and newInstance serves callers that already hold the dependencies.
 */
package com.cymevio.android.domain.usecase;

import com.cymevio.android.domain.log.Logger;
import com.cymevio.android.domain.repository.ContactRepository;
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ToggleContactTrustUseCase_Factory implements Factory<ToggleContactTrustUseCase> {
  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<InstanceVerifiedEmitter> instanceVerifiedEmitterProvider;

  private final Provider<Logger> loggerProvider;

  public ToggleContactTrustUseCase_Factory(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<InstanceVerifiedEmitter> instanceVerifiedEmitterProvider,
      Provider<Logger> loggerProvider) {
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.instanceVerifiedEmitterProvider = instanceVerifiedEmitterProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public ToggleContactTrustUseCase get() {
    // Every call asks all three providers again, so the use case gets whatever each provider's
    // binding returns at that moment.
    return newInstance(contactRepositoryProvider.get(), instanceVerifiedEmitterProvider.get(), loggerProvider.get());
  }

  public static ToggleContactTrustUseCase_Factory create(
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<InstanceVerifiedEmitter> instanceVerifiedEmitterProvider,
      Provider<Logger> loggerProvider) {
    return new ToggleContactTrustUseCase_Factory(contactRepositoryProvider, instanceVerifiedEmitterProvider, loggerProvider);
  }

  /**
   * Argument order must match the constructor; a new dependency needs a field, a constructor
   * parameter and a create() parameter in the same position.
   */
  public static ToggleContactTrustUseCase newInstance(ContactRepository contactRepository,
      InstanceVerifiedEmitter instanceVerifiedEmitter, Logger logger) {
    return new ToggleContactTrustUseCase(contactRepository, instanceVerifiedEmitter, logger);
  }
}
