/*
 * Dagger factory that builds IdentityRotationToastCoordinator from three providers: a
 * CoroutineScope, an identity rotation event bus and a toast dedup store. The constructor only
 * stores the providers. Each get resolves them in scope, bus, store order and passes them to
 * newInstance, which calls the coordinator constructor. The argument order there must match that
 * constructor.
 */
package com.cymevio.android.presentation.state;

import com.cymevio.android.domain.events.IdentityRotationEventBus;
import com.cymevio.android.domain.repository.IdentityRotationToastDedupStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class IdentityRotationToastCoordinator_Factory implements Factory<IdentityRotationToastCoordinator> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<IdentityRotationEventBus> eventBusProvider;

  private final Provider<IdentityRotationToastDedupStore> dedupStoreProvider;

  public IdentityRotationToastCoordinator_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<IdentityRotationEventBus> eventBusProvider,
      Provider<IdentityRotationToastDedupStore> dedupStoreProvider) {
    this.scopeProvider = scopeProvider;
    this.eventBusProvider = eventBusProvider;
    this.dedupStoreProvider = dedupStoreProvider;
  }

  @Override
  public IdentityRotationToastCoordinator get() {
    // Resolves each provider anew on every call and builds a new coordinator; if one provider
    // throws, the later ones are never asked.
    return newInstance(scopeProvider.get(), eventBusProvider.get(), dedupStoreProvider.get());
  }

  public static IdentityRotationToastCoordinator_Factory create(
      Provider<CoroutineScope> scopeProvider,
      Provider<IdentityRotationEventBus> eventBusProvider,
      Provider<IdentityRotationToastDedupStore> dedupStoreProvider) {
    return new IdentityRotationToastCoordinator_Factory(scopeProvider, eventBusProvider, dedupStoreProvider);
  }

  /**
   * Static path for callers that already hold the scope, event bus and dedup store.
   */
  public static IdentityRotationToastCoordinator newInstance(CoroutineScope scope,
      IdentityRotationEventBus eventBus, IdentityRotationToastDedupStore dedupStore) {
    return new IdentityRotationToastCoordinator(scope, eventBus, dedupStore);
  }
}
