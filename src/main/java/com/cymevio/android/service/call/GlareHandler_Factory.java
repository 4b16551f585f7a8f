/*
 * Produces GlareHandler objects for Dagger from two dependencies, a PeerIdGenerator and a
 * UserPreferencesRepository, each held as a provider. get() resolves both and calls newInstance,
 * which is where the GlareHandler constructor is called. create() and the public constructor only
 * store the providers.
 */
package com.cymevio.android.service.call;

import com.cymevio.android.domain.repository.UserPreferencesRepository;
import com.cymevio.android.domain.signaling.PeerIdGenerator;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GlareHandler_Factory implements Factory<GlareHandler> {
  private final Provider<PeerIdGenerator> peerIdGeneratorProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public GlareHandler_Factory(Provider<PeerIdGenerator> peerIdGeneratorProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.peerIdGeneratorProvider = peerIdGeneratorProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public GlareHandler get() {
    // The generator is requested before the repository because Java evaluates arguments left to
    // right. If that first request throws, the repository provider is never called.
    return newInstance(peerIdGeneratorProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static GlareHandler_Factory create(Provider<PeerIdGenerator> peerIdGeneratorProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new GlareHandler_Factory(peerIdGeneratorProvider, userPreferencesRepositoryProvider);
  }

  // Forwards both objects unchecked, in the order the GlareHandler constructor takes them.
  public static GlareHandler newInstance(PeerIdGenerator peerIdGenerator,
      UserPreferencesRepository userPreferencesRepository) {
    return new GlareHandler(peerIdGenerator, userPreferencesRepository);
  }
}
