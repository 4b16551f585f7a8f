/*
 * Dagger factory that builds VerificationFailedToastCoordinator from three providers: a
 * CoroutineScope, a verification event bus and a verification toast dedup store. The constructor
 * keeps only the providers. Each get resolves them in scope, bus, store order and forwards them to
 * newInstance, which calls the coordinator constructor, so that order must match it.
 */
package com.cymevio.android.presentation.state;

import com.cymevio.android.domain.repository.VerificationEventBus;
import com.cymevio.android.domain.repository.VerificationToastDedupStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class VerificationFailedToastCoordinator_Factory implements Factory<VerificationFailedToastCoordinator> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<VerificationEventBus> eventBusProvider;

  private final Provider<VerificationToastDedupStore> dedupStoreProvider;

  public VerificationFailedToastCoordinator_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<VerificationEventBus> eventBusProvider,
      Provider<VerificationToastDedupStore> dedupStoreProvider) {
    this.scopeProvider = scopeProvider;
    this.eventBusProvider = eventBusProvider;
    this.dedupStoreProvider = dedupStoreProvider;
  }

  @Override
  public VerificationFailedToastCoordinator get() {
    // Every call resolves all three providers again and returns a new coordinator; if one provider
    // throws, the ones after it are skipped.
    return newInstance(scopeProvider.get(), eventBusProvider.get(), dedupStoreProvider.get());
  }

  public static VerificationFailedToastCoordinator_Factory create(
      Provider<CoroutineScope> scopeProvider, Provider<VerificationEventBus> eventBusProvider,
      Provider<VerificationToastDedupStore> dedupStoreProvider) {
    return new VerificationFailedToastCoordinator_Factory(scopeProvider, eventBusProvider, dedupStoreProvider);
  }

  /**
   * Lets callers that already hold the scope, event bus and dedup store build the coordinator
   * without providers.
   */
  public static VerificationFailedToastCoordinator newInstance(CoroutineScope scope,
      VerificationEventBus eventBus, VerificationToastDedupStore dedupStore) {
    return new VerificationFailedToastCoordinator(scope, eventBus, dedupStore);
  }
}
